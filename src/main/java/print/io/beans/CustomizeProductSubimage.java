package print.io.beans;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo placed on a product: the photo, how many copies, the image area it fills (left, top,
 * right, bottom in the design's pixels) and the user's placement of it (matrix and zoom scale).
 * The bitmaps are run-time state: a parcel or JSON keeps the photo, quantity, area, scale and
 * matrix, and the editor loads the bitmaps again.
 */
public class CustomizeProductSubimage implements Parcelable {

	public GenericPhoto photoData;
	public int quantity;
	public Bitmap bitmap;
	public Bitmap fullBitmap;
	public Matrix matrix;
	public boolean isMatrixInitialized;
	public boolean isPopulated;
	public int bitmapManagerScale;
	/** the user's zoom; 1 until the editor seeds it */
	public double scale = 1;
	public float left;
	public float top;
	public float right;
	public float bottom;

	public CustomizeProductSubimage(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * A snapshot of the given subimage (its own matrix; the bitmaps are shared).
	 */
	public CustomizeProductSubimage(CustomizeProductSubimage other) {
		copyFrom(other);
	}

	/**
	 * Takes over every field of the given subimage (its own copy of the matrix; the bitmaps are
	 * shared).
	 */
	public void copyFrom(CustomizeProductSubimage other) {
		photoData = other.photoData;
		quantity = other.quantity;
		bitmap = other.bitmap;
		fullBitmap = other.fullBitmap;
		// The matrix is copied, so moving the copy leaves the original placed. The bitmaps are
		// shared, so recycling one through either object affects both.
		matrix = other.matrix != null ? new Matrix(other.matrix) : null;
		isMatrixInitialized = other.isMatrixInitialized;
		isPopulated = other.isPopulated;
		bitmapManagerScale = other.bitmapManagerScale;
		scale = other.scale;
		left = other.left;
		top = other.top;
		right = other.right;
		bottom = other.bottom;
	}

	/**
	 * Removes the photo and everything derived from it; the area and quantity stay.
	 */
	public void clear() {
		photoData = null;
		bitmap = null;
		fullBitmap = null;
		matrix = null;
		isMatrixInitialized = false;
		isPopulated = false;
		bitmapManagerScale = 0;
		// The zoom goes back to the same 1 that a new subimage starts with.
		scale = 1;
	}

	CustomizeProductSubimage(JSONObject json) throws JSONException {
		JSONObject photo = json.optJSONObject("PhotoData");
		photoData = photo != null ? new GenericPhoto(photo) : null;
		quantity = json.optInt("Quantity");
		// optDouble without a default gives NaN for a missing key, so a missing area edge reads as
		// NaN, not 0.
		left = (float) json.optDouble("Left");
		top = (float) json.optDouble("Top");
		right = (float) json.optDouble("Right");
		bottom = (float) json.optDouble("Bottom");
		// A missing Scale reads as 1, the unseeded zoom.
		scale = json.optDouble("Scale", 1);
		JSONArray values = json.optJSONArray("Matrix");
		// The array must hold at least nine numbers, or getDouble throws. Without the array the
		// matrix stays null and isMatrixInitialized stays false.
		if (values != null) {
			float[] v = new float[9];
			for (int i = 0; i < 9; i++) {
				v[i] = (float) values.getDouble(i);
			}
			matrix = new Matrix();
			matrix.setValues(v);
			isMatrixInitialized = json.optBoolean("IsMatrixInitialized");
		}
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (photoData != null) {
			json.put("PhotoData", photoData.toJson());
		}
		json.put("Quantity", quantity);
		// put throws JSONException for a NaN or infinite coordinate.
		json.put("Left", left);
		json.put("Top", top);
		json.put("Right", right);
		json.put("Bottom", bottom);
		json.put("Scale", scale);
		// The matrix and its flag are written only together, so a null matrix leaves out both
		// keys.
		if (matrix != null) {
			float[] v = new float[9];
			matrix.getValues(v);
			JSONArray values = new JSONArray();
			for (float f : v) {
				values.put(f);
			}
			json.put("Matrix", values);
			json.put("IsMatrixInitialized", isMatrixInitialized);
		}
		return json;
	}

	/**
	 * Reads in the order writeToParcel writes. The bitmaps, isPopulated and bitmapManagerScale are
	 * not carried, so they start null, false and 0.
	 */
	private CustomizeProductSubimage(Parcel in) {
		photoData = in.readParcelable(GenericPhoto.class.getClassLoader());
		quantity = in.readInt();
		left = in.readFloat();
		top = in.readFloat();
		right = in.readFloat();
		bottom = in.readFloat();
		scale = in.readDouble();
		if (in.readInt() != 0) {
			float[] v = new float[9];
			// readFloatArray needs an array of the written length, nine here, or it throws.
			in.readFloatArray(v);
			matrix = new Matrix();
			matrix.setValues(v);
			isMatrixInitialized = in.readInt() != 0;
		}
	}

	// The matrix is written with the flag that says it is set, so a read subimage never claims an
	// initialized matrix it does not have.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(photoData, flags);
		dest.writeInt(quantity);
		dest.writeFloat(left);
		dest.writeFloat(top);
		dest.writeFloat(right);
		dest.writeFloat(bottom);
		dest.writeDouble(scale);
		dest.writeInt(matrix != null ? 1 : 0);
		if (matrix != null) {
			float[] v = new float[9];
			matrix.getValues(v);
			dest.writeFloatArray(v);
			dest.writeInt(isMatrixInitialized ? 1 : 0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CustomizeProductSubimage> CREATOR = new Parcelable.Creator<CustomizeProductSubimage>() {
		public CustomizeProductSubimage createFromParcel(Parcel in) {
			return new CustomizeProductSubimage(in);
		}

		public CustomizeProductSubimage[] newArray(int size) {
			return new CustomizeProductSubimage[size];
		}
	};
}
