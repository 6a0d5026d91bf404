/*
 * Shows one row per asset path in a RecyclerView. Each row's image is decoded from the app's
 * assets, and its title, asset path and position are shown as text. Tapping an image smoothly
 * scrolls the given RecyclerView to that row.
 */
package com.pribeLia.camfie;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {

    /**
     * Parallel arrays: titles needs at least as many entries as assetPaths, because the item count
     * comes from assetPaths alone.
     */
    String[] assetPaths;
    String[] titles;

    Context context;
    /**
     * May be null, in which case tapping an image does nothing.
     */
    RecyclerView recyclerView;

    public StickerAdapter(Context context, String[] assetPaths, String[] titles, RecyclerView recyclerView) {
        this.context = context;
        this.assetPaths = assetPaths;
        this.titles = titles;
        this.recyclerView = recyclerView;
    }


    @Override
    public int getItemCount() {
        return assetPaths.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each bind decodes the image again from assets; on a read failure, or data that cannot be
        // decoded, the bitmap stays null and the image view is cleared.
        Bitmap bitmap = null;
        AssetManager assets = context.getAssets();
        try {
            InputStream stream = assets.open(assetPaths[position]);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        holder.stickerImage.setImageBitmap(bitmap);
        holder.titleView.setText(titles[position]);
        holder.assetNameView.setText(assetPaths[position]);
        holder.assetIdView.setText(String.valueOf(position));

        // position is captured when the row is bound, so the tap scrolls to the position the row
        // had at that bind.
        holder.stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView != null)
                    recyclerView.smoothScrollToPosition(position);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View stickerItemView = inflater.inflate(R.layout.sticker_item_layout,parent,false);
        ViewHolder viewHolder = new ViewHolder(stickerItemView);
        return viewHolder;
    }

    /**
     * Holds the four views of one row, looked up once when the row is created and reused on every
     * later bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView stickerImage;
        TextView titleView;
        TextView assetNameView;
        TextView assetIdView;
        public ViewHolder(View itemView) {
            super(itemView);
            stickerImage = (ImageView) itemView.findViewById(R.id.circleSticker);
            titleView = (TextView) itemView.findViewById(R.id.stickerTitle);
            assetNameView = (TextView) itemView.findViewById(R.id.assetName);
            assetIdView = (TextView) itemView.findViewById(R.id.assetId);
        }
    }

}
