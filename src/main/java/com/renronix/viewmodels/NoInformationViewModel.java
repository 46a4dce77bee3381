/*
 * Empty-result row telling the user that nothing was found at the given location, with a button to
 * register interest in that area. bind resets the row to its pre-submit state and prepares the
 * request parameters from UserSettings. A tap sends them through CommonAPI, and the reply swaps
 * the button for a success message or keeps it for a retry, with a toast either way.
 */
package com.renronix.viewmodels;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.epoxy.EpoxyHolder;
import com.airbnb.epoxy.EpoxyModelWithHolder;
import com.android.volley.VolleyError;
import com.renronix.R;
import com.renronix.networking.CommonAPI;
import com.renronix.utils.UserSettings;

import java.util.HashMap;

import org.json.JSONObject;

public class NoInformationViewModel extends EpoxyModelWithHolder<NoInformationViewModel.NoInformationViewHolder> {

    private Activity mActivity;
    private String mLocation;

    public NoInformationViewModel(Activity activity, String location) {
        this.mActivity = activity;
        this.mLocation = location;
    }

    @Override
    protected NoInformationViewHolder createNewHolder() {
        return new NoInformationViewHolder();
    }

    @Override
    public void bind(NoInformationViewHolder holder) {
        super.bind(holder);

        // Bind always resets to button shown and success text hidden, so a rebound row starts from
        // the pre-submit state even after an earlier success.
        holder.mSubmitInterest.setVisibility(View.VISIBLE);
        holder.mSuccessText.setVisibility(View.GONE);
        holder.mSearchName.setText("Sorry, no information found at " + mLocation);

        // The parameters are read from UserSettings once at bind time, so a tap sends the city,
        // state, user and country that were current at bind, not at the tap.
        HashMap<String, String> interestParams = new HashMap<>();
        interestParams.put("city", UserSettings.getSelectedCity());
        interestParams.put("state", UserSettings.getSelectedState());
        interestParams.put("keyword", "");
        interestParams.put("requestfor", "restaurant");
        interestParams.put("user_id", UserSettings.getUserId());
        interestParams.put("country", UserSettings.getSelectedCountryCode());

        holder.mSubmitInterest.setOnClickListener((View v) -> {
            CommonAPI.SubmitInterest submitInterest = new CommonAPI.SubmitInterest(interestParams,
                    (JSONObject result) -> {
                        // On success the button is swapped for the success text, so the same
                        // request cannot be sent again from this view until the next bind.
                        holder.mSuccessText.setVisibility(View.VISIBLE);
                        holder.mSubmitInterest.setVisibility(View.GONE);
                        Toast.makeText(mActivity, "Success Submit Interest", Toast.LENGTH_SHORT).show();
                    },
                    (VolleyError error) -> {
                        // On failure the button stays visible so the user can try again.
                        holder.mSuccessText.setVisibility(View.GONE);
                        holder.mSubmitInterest.setVisibility(View.VISIBLE);
                        Toast.makeText(mActivity, "Failed Submit Interest", Toast.LENGTH_SHORT).show();
                    });
            submitInterest.start();
        });
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.layout_no_information;
    }

    class NoInformationViewHolder extends EpoxyHolder {

        private TextView mSearchName, mSuccessText;
        private LinearLayout mSubmitInterest;

        @Override
        protected void bindView(View itemView) {
            mSearchName = itemView.findViewById(R.id.searchName);
            mSuccessText = itemView.findViewById(R.id.success_submit);
            mSubmitInterest = itemView.findViewById(R.id.submitInterest);
        }
    }
}
