package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to an address validation: how well the sent address matches (a score of
 * {@link print.io.Constants#ADDRESS_VERIFICATION_SCORE_CONSTANT} or more counts as a match) and
 * the address it proposes, null when it proposes none.
 */
public class Result {

	private int score;
	private ProposedAddress proposedAddress;

	public Result(JSONObject json) throws JSONException {
		// A missing or non-numeric Score reads as 0.
		score = json.optInt("Score");
		JSONObject proposed = json.optJSONObject("ProposedAddress");
		// When there is no ProposedAddress object, proposedAddress is left null.
		proposedAddress = proposed != null ? new ProposedAddress(proposed) : null;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public ProposedAddress getProposedAddress() {
		return proposedAddress;
	}
}
