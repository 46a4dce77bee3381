/*
 * Shows mention suggestions in a RecyclerView, binding each UserMention's name and picture into a
 * row and reporting the tapped person to the MentionListener. The theme's selectableItemBackground
 * is looked up once in the constructor and applied to every row view as it is created. The
 * suggestion list is held by reference, so its current size and contents drive getItemCount and
 * binding.
 */
package com.renronix.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renronix.R;
import com.renronix.listeners.MentionListener;
import com.renronix.models.UserMention;
import com.renronix.utils.ImageUtils;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import java.util.List;

public class MentionListAdapter extends RecyclerView.Adapter<MentionListAdapter.ViewHolder> {

  private List<? extends Suggestible> suggestions;
  private MentionListener mListener;
  private int mBackground;

  public MentionListAdapter(Context context, List<? extends Suggestible> objects, MentionListener listener) {
    // resolveAttribute with resolveRefs true yields the resource id of the theme's
    // selectableItemBackground, which is stored and reused for every row.
    final TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
    mBackground = value.resourceId;
    suggestions = objects;
    mListener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    final View v = LayoutInflater.from(viewGroup.getContext())
                                 .inflate(R.layout.grid_mention_item, viewGroup, false);
    v.setBackgroundResource(mBackground);
    return new ViewHolder(v);
  }

  @Override public void onBindViewHolder(ViewHolder viewHolder, int i) {
    final Suggestible item = suggestions.get(i);
    // Only UserMention suggestions are bound. Any other Suggestible returns early and the row is
    // left as it was.
    if (!(item instanceof UserMention)) {
      return;
    }
    final UserMention person = (UserMention) item;
    viewHolder.name.setText(person.getName());
    ImageUtils.setDraweeImage(viewHolder.picture, person.getPictureURL(), 80);

    // The listener receives the UserMention object captured for this bind, not the adapter
    // position.
    viewHolder.itemView.setOnClickListener(v -> mListener.didSelectMentionItemAtIndex(person));
  }

  @Override public int getItemCount() {
    return suggestions.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView name;
    SimpleDraweeView picture;

    public ViewHolder(View v) {
      super(v);
      name = v.findViewById(R.id.person_name);
      picture = v.findViewById(R.id.person_image);
    }
  }
}
