/*
 * Builds one InvitationViewModel row per invitation, passing the adapter itself so each row can
 * later remove itself through deleteModel.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.models.Invitation
import com.renronix.viewmodels.InvitationViewModel

class InvitationListAdapter(private val activity: Activity) : EpoxyAdapter() {

    fun addInvitation(invitation: Invitation) {
        addModel(InvitationViewModel(activity, invitation, this))
    }

    fun deleteModel(model: InvitationViewModel) {
        removeModel(model)
    }
}
