/*
 * Fills a menu grid with one card per icon, each titled from the matching entry of titles. Cell
 * sizes are worked out once from the screen in the constructor and applied to every bound view.
 * The black-and-white theme, read from the shared preferences each time a cell is bound, recolours
 * the title and card.
 */
package com.pribeLia.camfie;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuAdapter extends BaseAdapter {
    Context context;
    String[] titles;
    int[] iconResIds;
    int cellWidth, cellHeight;
    /**
     * Static and overwritten on every getView, so it holds the card of the last cell bound.
     */
    public static CardView menuCard;

    public MenuAdapter(Context context, String[] titles, int[] iconResIds) {
        this.context = context;
        this.titles = titles;
        this.iconResIds = iconResIds;

        getDisplaySize(context);

    }


    //get screen size in pixels
    private void getDisplaySize(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        // For example, a 1080x1920 screen gives cellWidth 310 and cellHeight 265; getView adds
        // back 50 and 20 for the surrounding cell, giving 360x285.
        cellWidth = (displayMetrics.widthPixels / 3)-50;
        cellHeight = (displayMetrics.heightPixels / 6)-55;
    }

    @Override
    public int getCount() {
        // The count comes from the icons, so titles needs at least as many entries.
        return iconResIds.length;
    }

    @Override
    public Object getItem(int position) {
        return iconResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View menuView = convertView;

        // A recycled row is reused as it is, and a new one is inflated only when none is offered.
        if (menuView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            menuView = inflater.inflate(R.layout.menu, null);
        }

        menuCard = (CardView) menuView.findViewById(R.id.menuCard);
        TextView title = (TextView) menuView.findViewById(R.id.title_menu);
        ImageView image = (ImageView) menuView.findViewById(R.id.button);
        FrameLayout cell = (FrameLayout) menuView.findViewById(R.id.menuContainer);


        image.setBackgroundResource(iconResIds[position]);
        title.setText(titles[position]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        cell.setLayoutParams(new FrameLayout.LayoutParams(cellWidth+50, cellHeight+20));
        menuCard.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));

        // The theme is the one chosen in the settings, as each screen reads it.
        String currentTheme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.theme_key), context.getString(R.string.app_theme));

        // Black text on a white card is set only for the black-and-white theme.
        if (currentTheme.equals(context.getString(R.string.app_theme_bw)) == true) {
            title.setTextColor(Color.BLACK);
            menuCard.setCardBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }

        return menuView;
    }
}
