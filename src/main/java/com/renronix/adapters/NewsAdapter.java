/*
 * Binds News items into rows with title, content, a capitalised type tag, an optional image and
 * the posting date, reusing views through a tag-stored holder. A tap goes to showNewsDetails,
 * which opens external articles in a custom tab and all others in the in-app detail screen.
 */
package com.renronix.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.models.News;
import com.renronix.screens.NewsDetailsActivity;
import com.renronix.utils.StringUtils;
import com.renronix.utils.UserSettings;
import com.renronix.widgets.customtabs.CustomTabActivityHelper;

import java.util.ArrayList;
import java.util.Objects;

public class NewsAdapter extends ArrayAdapter<News> {
  private Context mContext;

  public NewsAdapter(Context context, ArrayList<News> news) {
    super(context, 0, news);
    mContext = context;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {
    final News news = getItem(position);

    ViewHolder viewHolder;
    if (convertView == null) {
      // If we weren't given a view, inflate one
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_news, parent, false);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // requireNonNull throws NullPointerException for a null item before any field is read.
    viewHolder.title.setText(Objects.requireNonNull(news).title);
    viewHolder.content.setText(news.content);
    viewHolder.tag.setText(StringUtils.capitalizeFirstCharacter(news.type));
    // Images are chosen in priority order: the default photo, else the first entry of photos, else
    // the image view is hidden. When defaultPhoto is null, photos must be non-null for the size
    // check.
    if (news.defaultPhoto != null) {
      viewHolder.image.setImageURI(Uri.parse(news.defaultPhoto.url));
      viewHolder.image.setVisibility(View.VISIBLE);
    } else if (news.photos.size() > 0) {
      viewHolder.image.setImageURI(Uri.parse(news.photos.get(0).url));
      viewHolder.image.setVisibility(View.VISIBLE);
    } else {
      viewHolder.image.setVisibility(View.GONE);
    }
    // The date is written only when valid; otherwise it is cleared so a recycled row does not keep
    // the previous item's date.
    if (StringUtils.isValid(news.postedOn)) {
      viewHolder.date.setText(news.postedOn);
    } else {
      viewHolder.date.setText("");
    }

    // The lambda captures this bind's news item, so a recycled view opens the item it currently
    // shows.
    viewHolder.background.setOnClickListener(view -> showNewsDetails(news));
    return convertView;
  }

  /**
   * The finish state is set to false first, on both paths.
   */
  public void showNewsDetails(News news) {
    UserSettings.setFinishState(false);
    // An external article needs a non-null websiteUrl; otherwise it falls back to the in-app
    // detail screen. The cast requires the adapter's context to be an Activity, or a
    // ClassCastException is thrown.
    if (news.externalSite && news.websiteUrl != null) {
      CustomTabActivityHelper.openCustomTab((Activity) mContext, news.websiteUrl);
    } else {
      NewsDetailsActivity.openActivity(mContext, news);
    }
  }

  public static class ViewHolder {
    private TextView title;
    private SimpleDraweeView image;
    private TextView content;
    private TextView tag;
    private TextView date;
    private LinearLayout background;

    public ViewHolder(View view) {
      title = view.findViewById(R.id.text_title);
      image = view.findViewById(R.id.image_news);
      content = view.findViewById(R.id.text_content);
      tag = view.findViewById(R.id.text_tag);
      date = view.findViewById(R.id.text_date);
      background = view.findViewById(2131296385);
    }
  }
}
