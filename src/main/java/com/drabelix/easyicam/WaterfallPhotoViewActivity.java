/*
 * Shows the image files of the directory named by the "images_path" intent extra in three vertical
 * columns, each one third of the display width, adding 15 files per page. initLayout builds the
 * columns, lists the directory once and adds page 0. Each later page is added when the scroll view
 * reports reaching the bottom. AddItemToContainer picks the page's slice of the file list and
 * spreads it across the columns. AddImage attaches an image view and hands the decoding to
 * ImageLoaderTask, passing the full path and the column width. current_page is shared between the
 * scroll listener and the paging.
 */
package com.drabelix.easyicam;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bronci.jalacam.R;
import com.drabelix.widget.waterfall.CustomScrollView;
import com.drabelix.widget.waterfall.ImageLoaderTask;
import com.drabelix.widget.waterfall.TaskParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaterfallPhotoViewActivity extends AppCompatActivity {

    private Display display;
    private CustomScrollView waterfall_scroll;
    private LinearLayout waterfall_container;

    private int column_count = 3;
    private int itemWidth;
    private int page_count = 15;
    private int current_page = 0;

    private ArrayList<LinearLayout> waterfall_items;

    private AssetManager assetManager;

    private List<String> image_filenames;
    private String image_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        image_path = getIntent().getExtras().getString("images_path");

        display = this.getWindowManager().getDefaultDisplay();
        // Integer division, so on a 1080-pixel-wide display each column gets 360 pixels and any
        // remainder is dropped.
        itemWidth = display.getWidth()/column_count;

        assetManager = getAssets();
        initLayout();
    }

    public void initLayout()
    {
        waterfall_scroll = (CustomScrollView)findViewById(R.id.waterfall_scroll);
        waterfall_scroll.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onTop() {
                Log.d("Scroll", "Scroll to top");
            }

            @Override
            public void onScroll() {
                Log.d("Scroll", "Scrolling");
            }

            @Override
            public void onBottom() {
                // The page number grows on every bottom event, even after the last file is shown,
                // and those later pages add nothing because their start index is past the list
                // size.
                current_page++;
                AddItemToContainer(current_page, page_count);
                Log.d("Scroll", "Scroll to bottom");
            }
        });
        waterfall_container = (LinearLayout)findViewById(R.id.waterfall_container);

        waterfall_items = new ArrayList<LinearLayout>();
        for(int i=0;i<column_count;i++)
        {
            LinearLayout itemLayout = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.setPadding(2,2,2,2);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(lp);
            waterfall_items.add(itemLayout);
            waterfall_container.addView(itemLayout);
        }


        File f = new File(image_path);
        // The file list is captured once, so paging follows this order and files added to the
        // directory later are not shown.
        image_filenames = Arrays.asList(f.list());

        AddItemToContainer(current_page, page_count);
    }

    private void AddItemToContainer(int pageindex, int pagecount)
    {
        int index = 0;
        int column_index = 0;
        int img_count = image_filenames.size();
        // For page 1 with 15 per page, the loop covers indices 15 to 29 and stops early at the
        // number of files.
        int start_index = pageindex * pagecount;
        for(int i = start_index;i < (pageindex + 1) * pagecount;i++)
        {
            if ( i >= img_count)
                return;

            index = i;

            // Columns cycle 0, 1, 2 and restart at 0 on each page; since 15 is a multiple of 3,
            // each full page adds five images to every column, and a short last page fills the
            // leftmost columns first.
            if(column_index >= column_count)
            {
                column_index = 0;
            }

            String img_filename = image_filenames.get(index);
            AddImage(img_filename, column_index);
            column_index++;
        }
    }

    private void AddImage(String filename, int colum_index)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        ImageView image_item = (ImageView)inflater.inflate(
                R.layout.waterfall_item, null);

        image_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Touch", "Touch " + (String)v.getTag());
            }
        });

        waterfall_items.get(colum_index).addView(image_item);
        // The tag holds the full path so the click listener can log which image was touched.
        image_item.setTag(image_path + "/" + filename);

        TaskParam param = new TaskParam();
        param.setFilename(image_path + "/" + filename);
        param.setItemWidth(itemWidth);
        // Loading is asynchronous, so the view is already in its column before its bitmap arrives.
        new ImageLoaderTask(image_item).execute(new TaskParam[]{param});
    }

}
