/*
 * Turns a member into a no-argument callback that passes member.id to onViewProfile.
 */
package com.example.ui.main

import com.example.data.ChatMember

class ViewProfileAction(
    private val onViewProfile: (Int) -> Unit,
    private val member: ChatMember
) : () -> Unit {
    override fun invoke() {
        onViewProfile(member.id)
    }
}
