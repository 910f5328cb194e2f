package print.io.beans;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import print.io.R;

/**
 * A US state or a Canadian province or territory with its postal code, read from res/raw/states.json.
 */
public class State {

	private String name;
	private String code;
	private boolean america;

	private State(String name, String code, boolean america) {
		this.name = name;
		this.code = code;
		this.america = america;
	}

	/**
	 * The US states, then the Canadian provinces and territories; null if the data file cannot be
	 * read.
	 */
	public static ArrayList<State> loadStates(Context context) {
		try {
			// The whole file is read into memory first, because JSONArray parses only complete
			// text.
			InputStream in = context.getResources().openRawResource(R.raw.states);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Closed in finally so the resource stream is released even when a read fails.
				in.close();
			}
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			ArrayList<State> states = new ArrayList<State>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// Every entry needs Name, Code and CountryCode, and one missing key fails the
				// whole list. Any country code other than "US" counts as Canadian.
				states.add(new State(json.getString("Name"), json.getString("Code"), "US".equals(json.getString("CountryCode"))));
			}
			return states;
		} catch (IOException e) {
			Log.e(State.class.getSimpleName(), "Cannot read the states", e);
		} catch (JSONException e) {
			Log.e(State.class.getSimpleName(), "Cannot read the states", e);
		}
		// Reached only after an error was logged; callers must handle null.
		return null;
	}

	/**
	 * True for a US state, false for a Canadian province or territory.
	 */
	public boolean isAmerica() {
		return america;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
