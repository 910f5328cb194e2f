package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.setUpHost();
	}

	@Test
	public void startOpensTheCountryScreenOnAFirstRun() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PIO.start(host, null);
		PIOActivity pio = TestSupport.follow(host, PIOActivity.class);
		ActivityCountry country = TestSupport.follow(pio, ActivityCountry.class);
		TestSupport.waitFor("the shipping-to question", () -> country.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) country.findViewById(R.id.textview_shipping_to)).getText().toString().contains("United States"));
		assertEquals(4, ((ListView) country.findViewById(R.id.listview_choose_country)).getAdapter().getCount());
	}
}
