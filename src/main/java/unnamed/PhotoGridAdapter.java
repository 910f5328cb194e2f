/*
 * Feeds a photo-picking grid whose first cell is a back cell and whose remaining cells each show
 * one photo, with a numbered overlay on the photos already chosen. Chosen photos live in the
 * shared selectedPhotos map, keyed by image URL. The constructor, setPhotos and
 * notifyDataSetChanged each copy that map's state onto the photo objects, marking them selected
 * and giving them the stored index, before any view reads those flags. Position n in the grid maps
 * to photo n-1 because of the back cell.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import print.io.R;
import print.io.beans.FacebookPhoto;
import print.io.beans.GenericPhoto;
import print.io.imageloader.MyImageView;

public class PhotoGridAdapter extends BaseAdapter implements PhotoSource {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<FacebookPhoto> photos;
    /**
     * The map is held by reference, so changes its owner makes show up at the next
     * notifyDataSetChanged.
     */
    private LinkedHashMap<String, GenericPhoto> selectedPhotos;
    private FacebookPhoto currentPhoto;
    private Drawable backIcon;
    private int imageSize;

    public PhotoGridAdapter(Context context, ArrayList<FacebookPhoto> photos, LinkedHashMap<String, GenericPhoto> selectedPhotos) {
        imageSize = DisplayHelper.getScreenWidth(context)/3;
        this.context = context;
        inflater = (LayoutInflater) context
	    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.selectedPhotos = selectedPhotos;
        // Photos whose URL is a key are marked selected and take the stored index, while photos
        // not in the map are left as they are.
        for (FacebookPhoto photo : photos) {
            if (selectedPhotos.containsKey(photo.getImageUrl())) {
                photo.setSelected(true);
                GenericPhoto selectedPhoto = selectedPhotos.get(photo.getImageUrl());
                photo.setIndexOfPhoto(selectedPhoto.getIndexOfPhoto());
            }
        }

        this.photos = photos;
        // Loaded once and shared by every back cell.
        backIcon = context.getResources().getDrawable(R.drawable.icon_back_corner);
    }

    public ArrayList<FacebookPhoto> getPhotos() {
        return photos;
    }

    /**
     * The selection is synced onto the new list before it replaces the old one, and the grid is
     * not notified here.
     */
    public void setPhotos(ArrayList<FacebookPhoto> photos, LinkedHashMap<String, GenericPhoto> selectedPhotos) {
        for (FacebookPhoto photo : photos) {
            if (selectedPhotos.containsKey(photo.getImageUrl())) {
                photo.setSelected(true);
                GenericPhoto selectedPhoto = selectedPhotos.get(photo.getImageUrl());
                photo.setIndexOfPhoto(selectedPhoto.getIndexOfPhoto());
            }
        }
        this.photos = photos;
    }

    @Override
    public int getCount() {
        // One extra cell is added for the back cell, so 5 photos give 6 cells.
        return photos.size()+1;
    }

    // Position 0 is the back cell and has no photo
    @Override
    public Object getItem(int position) {
        if (position==0) {
            return null;
        }
        return photos.get(position-1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.grid_item_image_upload, parent, false);
            holder.imageView = (MyImageView) convertView.findViewById(R.id.imageview_image);
            holder.overlayView = convertView.findViewById(R.id.overlay_translucent);
            holder.indexView = (TextView) convertView.findViewById(R.id.textview_image_index);

            convertView.setTag(holder);
        }

        // getItem returns null only for position 0, which selects the back-cell branch below.
        currentPhoto = (FacebookPhoto) getItem(position);
        if (currentPhoto != null) {
            ImageLoader.loadImage(context, currentPhoto.getThumbnailUrl(), holder.imageView, ScaleType.CENTER_CROP, R.drawable.placeholder_featured, ScaleType.CENTER_CROP, imageSize, null);
            if (currentPhoto.isSelected()) {
                holder.overlayView.setVisibility(View.VISIBLE);
                holder.indexView.setVisibility(View.VISIBLE);
                // The stored index counts from zero but is shown from one, so index 0 displays
                // "1".
                holder.indexView.setText(String.valueOf(currentPhoto.getIndexOfPhoto()+1));
            } else {
                // A recycled cell must hide the overlay and number left over from a selected
                // photo.
                holder.overlayView.setVisibility(View.INVISIBLE);
                holder.indexView.setVisibility(View.INVISIBLE);
            }
        } else {
            // The back cell cancels any load still pending on the recycled view, so a photo cannot
            // land in it. It then shows the back icon centered.
            ImageLoader.cancelDisplay(holder.imageView);
            holder.imageView.setScaleType(ScaleType.CENTER);
            holder.imageView.setImageDrawable(backIcon);
            holder.overlayView.setVisibility(View.INVISIBLE);
            holder.indexView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The selection map is re-read before each refresh, so selections made since the last
        // refresh appear.
        for (FacebookPhoto photo: photos) {
            if (selectedPhotos.containsKey(photo.getImageUrl())) {
                photo.setSelected(true);
                GenericPhoto selectedPhoto = selectedPhotos.get(photo.getImageUrl());
                photo.setIndexOfPhoto(selectedPhoto.getIndexOfPhoto());
            }
        }
        super.notifyDataSetChanged();
    }


    class ViewHolder {
        MyImageView imageView;
        View overlayView;
        TextView indexView;
    }

}
