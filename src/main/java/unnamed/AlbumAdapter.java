/*
 * Feeds a grid with one cell per album from the list given at construction, each cell showing a
 * thumbnail, the album title and its photo count. getView reuses the ViewHolder stored in a
 * recycled cell's tag, or inflates a new cell and caches its three child views in a new holder,
 * and then binds the album at that position. Thumbnails are requested through ImageLoader at a
 * size that is fixed once in the constructor.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.PicasaAlbum;
import print.io.imageloader.MyImageView;

public class AlbumAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<PicasaAlbum> albums;
    private int columnWidth;
    private Context context;
    private PicasaAlbum currentAlbum;

    public AlbumAdapter(Context context, ArrayList<PicasaAlbum> albums) {
        // The thumbnail target size is a third of the width DisplayHelper reports, so a width of
        // 1080 gives 360. It is computed only once, so a later change of width does not alter it.
        this.columnWidth = DisplayHelper.getScreenWidth(context)/3;
        this.context = context;
        inflater = (LayoutInflater) context
	    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.albums = albums;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.grid_item_album, parent, false);
            holder.imageView = (MyImageView) convertView.findViewById(R.id.imageview_image);
            holder.titleView= (TextView) convertView.findViewById(R.id.textview_album_name);
            holder.countView = (TextView) convertView.findViewById(R.id.textview_photos_count);
            convertView.setTag(holder);
        }

        // A null entry in the list leaves the recycled cell showing whatever it last bound.
        currentAlbum = (PicasaAlbum) getItem(position);
        if (currentAlbum != null) {
            ImageLoader.loadImage(context, currentAlbum.getThumbnailUrl(), holder.imageView, ScaleType.CENTER_CROP, R.drawable.placeholder_featured, ScaleType.CENTER_CROP, columnWidth, null);
            holder.titleView.setText(currentAlbum.getTitle());
            holder.countView.setText(Integer.toString(currentAlbum.getPhotosCount()));
        }
        return convertView;
    }

    class ViewHolder {
        MyImageView imageView;
        TextView titleView;
        TextView countView;
    }

}
