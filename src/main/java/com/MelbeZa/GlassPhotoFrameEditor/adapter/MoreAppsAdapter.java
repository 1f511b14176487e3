/*
 * Lists other apps in a RecyclerView as cards with a name and a rounded icon, and opens a link
 * built from the tapped app's package. Each icon is looked up as a file, named by the app's icon
 * name, in the AppUtils app directory. When that file is missing, the icon is downloaded from
 * Glob.appIconBaseUrl, shown and written to that file, so later binds find it. useLocalCache
 * decides whether an existing file is used or the URL is loaded again. Every card is resized to
 * the itemWidth and itemHeight passed in.
 */
package com.MelbeZa.GlassPhotoFrameEditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelbeZa.GlassPhotoFrameEditor.R;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.AppUtils;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.MoreAppsViewHolder>
{
    private String rateLink;
    /**
     * When true, an icon already saved on disk is loaded from the file; when false, it is fetched
     * from the URL even if the file exists.
     */
    Boolean useLocalCache = false;
    private Context context;
    private ArrayList<AppItem> apps;
    private AppUtils displayUtil;
    /**
     * Pixel size applied to every card's layout params on bind.
     */
    int itemWidth;
    int itemHeight;

    public MoreAppsAdapter(Context context, ArrayList<AppItem> apps, Boolean useLocalCache, int itemWidth, int
            itemHeight)
    {
        this.context = context;
        this.apps = apps;
        this.displayUtil = new AppUtils();
        this.useLocalCache = useLocalCache;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getItemCount()
    {
        // A null list is treated as empty.
        return apps != null ? apps.size() : 0;
    }

    public void bindHolder(final MoreAppsViewHolder holder, final int position)
    {
        final AppItem app = apps.get(position);
        // The item view's context is used for Glide and for starting the activity, not the field
        // given to the constructor.
        final Context context = holder.container.getContext();
        holder.name.setText(app.getAppName());
        holder.name.setSelected(true);
        holder.name.requestFocus();

        // The file name is the app's icon name, the same name that is appended to
        // Glob.appIconBaseUrl for downloading.
        final File file = new File(displayUtil.getAppDirectory(), apps.get(position).getAppIcon());
        if (file.exists())
        {
            // All three loads round the icon with a corner radius of 30 and a margin of 1, so
            // saved and downloaded icons look alike.
            if (useLocalCache)
                Glide.with(context)
                        .load(file)
                        .apply(
                                RequestOptions.bitmapTransform(new RoundedCornersTransformation(30, 1))
                        )
                        .into(holder.icon);
            else
                Glide.with(context)
                        .load(Glob.appIconBaseUrl + apps.get(position).getAppIcon())
                        .apply(
                                RequestOptions.bitmapTransform(new RoundedCornersTransformation(30, 1))
                        )
                        .into(holder.icon);
        } else
        {
            // Loading into a SimpleTarget as a Bitmap hands the raw bitmap to both the view and
            // the file, instead of letting Glide set the view directly.
            Glide.with(context).asBitmap()
                    .load(Glob.appIconBaseUrl + apps.get(position).getAppIcon())
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(30, 1)))
                    .into(new SimpleTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                                    Transition<? super Bitmap> transition)
                        {
                            // A holder recycled for another app while this loaded keeps its icon.
                            if (holder.getAdapterPosition() == position)
                                holder.icon.setImageBitmap(bitmap);
                            File file = new File(displayUtil.getAppDirectory(),
                                    apps.get(position).getAppIcon());
                            try
                            {
                                // Any old file is removed and a new empty one created, so the
                                // bitmap is written to a fresh file.
                                if (file.exists())
                                    file.delete();
                                if (!file.exists())
                                    file.createNewFile();
                                try (FileOutputStream out = new FileOutputStream(file))
                                {
                                    // PNG is lossless, so the quality value of 10 has no effect on
                                    // the saved icon.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 10, out);
                                }

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                // A partly written file would be taken for the icon next time.
                                file.delete();
                            }
                        }
                    });
        }
        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // position is the one captured at bind time; the link is the rate_us_link string
                // followed by the app's package name.
                rateLink = context.getString(R.string.rate_us_link) + apps.get(position).getAppPackage();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateLink)));
            }
        });

        // Each bind sets the card to the same width and height from the constructor, including on
        // a recycled holder.
        holder.card.getLayoutParams().width = itemWidth;
        holder.card.getLayoutParams().height = itemHeight;
    }

    public MoreAppsViewHolder createHolder(final ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.singel_raw_more_app,
                parent, false);
        // Width fills the parent and height wraps the content; the padding of 5 leaves out the
        // bottom edge.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(5, 5, 5, 0);
        return new MoreAppsViewHolder(view);

    }

    @Override
    public MoreAppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MoreAppsViewHolder holder, int position)
    {
        bindHolder(holder, position);
    }

    /**
     * Caches the views of one card; container is the whole item view and receives the click.
     */
    static class MoreAppsViewHolder extends RecyclerView.ViewHolder
    {
        TextView name;
        ImageView icon;
        View container;
        CardView card;

        MoreAppsViewHolder(View view)
        {
            super(view);
            this.container = view;
            this.name = (TextView) view.findViewById(R.id.tv_app_name);
            this.icon = (ImageView) view.findViewById(R.id.iv_app_image);
            card = (CardView) view.findViewById(R.id.cv_more_app);
        }
    }
}
