/*
 * Binds a list of drivers (MarkerItem) to rows showing phone, car type icon, make, model and
 * colour, plate number and region. Each row's select button sends a SELECT_DRIVER message carrying
 * the row position to the Handler given to the constructor, so the owner reacts through its
 * handler rather than through a row callback. The list is held by reference and setItems swaps it.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.views.AutoResizeTextView;

import java.util.ArrayList;

import org.holoeverywhere.widget.TextView;

public class CallingDriversListAdapter extends BaseAdapter {
    private static final String TAG = CallingDriversListAdapter.class.getSimpleName();
    static LayoutInflater inflater = null;
    private static long currentTime = 0;
    /**
     * Used as Message.what; arg1 carries the selected row's position.
     */
    public static final int SELECT_DRIVER = 1601;
    int layoutId;
    ArrayList<MarkerItem> items = new ArrayList<MarkerItem>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    Context context;
    Handler handler;
    DisplayImageOptions imageOptions;
    PreferencesLoader prefLoader;

    public CallingDriversListAdapter(Context context, ArrayList<MarkerItem> items, Handler handler) {
        this.context = context;
        this.items = items;
        this.handler = handler;

        prefLoader = PreferencesLoader.setInstance(context);

        // The inflater is static, so it is shared by all instances and replaced by each
        // constructor.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // SETTING IMAGE LOADER
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        // SETTING IMAGE SHOW OPTIONS
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_no_photo) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar_no_photo) // resource or drawable
                .showImageOnFail(R.drawable.avatar_no_photo) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        currentTime = System.currentTimeMillis();
    }

    /**
     * Only swaps the reference; like any BaseAdapter, the list redraws only after the caller calls
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<MarkerItem> items){
       currentTime = System.currentTimeMillis();
       this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v=convertView;
        // A recycled convertView is reused, and every child view is rebound below, so a recycled
        // row never keeps the previous driver's text, icon or click listener.
        if(convertView==null)
            v = inflater.inflate(R.layout.item_list_calling_drivers, null);
        final MarkerItem item = items.get(position);

        AutoResizeTextView tvPhone = (AutoResizeTextView) v.findViewById(R.id.tvPhone);
        tvPhone.setText(item.getPhone());

        TextView tvCarNumber = (TextView) v.findViewById(R.id.tvCarNumber);
        TextView tvCarRegion = (TextView) v.findViewById(R.id.tvCarRegion);

        TextView tvSelect = (TextView) v.findViewById(R.id.tvSelect);
        TextView tvAutoInfo = (TextView) v.findViewById(R.id.tvAutoInfo);

        ImageView ivTypeCar = (ImageView) v.findViewById(R.id.ivTypeCar);

        // Types 1 to 3 get their own icon; any other value falls back to the type 1 icon.
        switch (item.getCarType()){
            case 1: ivTypeCar.setImageResource(R.drawable.ic_car_type_1_big_gray); break;
            case 2: ivTypeCar.setImageResource(R.drawable.ic_car_type_2_big_gray); break;
            case 3: ivTypeCar.setImageResource(R.drawable.ic_car_type_3_big_gray); break;
            default: ivTypeCar.setImageResource(R.drawable.ic_car_type_1_big_gray); break;
        }

        tvAutoInfo.setText(item.getCarMark() + " " + item.getCarModel() + " " + item.getCarColor());

        // Every branch sets the plate text, so a recycled row cannot show the previous driver's
        // plate.
        String carNumber = "          ";
        if (item.getCarNumber().length() != 0){
            carNumber = item.getCarNumber();
        }
        tvCarNumber.setText(carNumber);

        // -1 means no region and gives an empty text; single digits are zero-padded, for example 7
        // becomes "07", while 77 and 123 stay unchanged.
        String carRegion = "";
        if (item.getCarRegion() != -1){
            carRegion = carRegion + item.getCarRegion();
        }
        if (carRegion.length() == 1){
            carRegion = "0" + carRegion;
        }
        tvCarRegion.setText(carRegion);

        // The listener captures the final position of this bind; only tvSelect gets it, so the
        // switch matches only that id.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tvSelect:
                        // The target handler receives what = SELECT_DRIVER, arg1 = position and
                        // arg2 = 0.
                        Message.obtain(handler, SELECT_DRIVER, position, 0).sendToTarget();
                        break;
                }
            }
        };
        tvSelect.setOnClickListener(ocl);

        return v;
    }

}
