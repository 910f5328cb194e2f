package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.beans.FacebookPhoto;
import print.io.beans.GenericPhoto;

/**
 * A list of remote photos with their selection state, as a photo grid shows it.
 */
public interface PhotoSource {

    /**
     * The photos as last set with setPhotos, in grid order.
     */
    ArrayList<FacebookPhoto> getPhotos();

    /**
     * Replaces the photos, marking those whose image URL is a key of selectedPhotos.
     */
    void setPhotos(ArrayList<FacebookPhoto> photos, LinkedHashMap<String, GenericPhoto> selectedPhotos);
}
