/*
 * Binds one user to a selection callback as a no-argument function.
 */
package com.example.ui.main

import com.example.data.User

internal class SelectUserAction(
    private val onUserSelect: (User) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        onUserSelect(user)
    }
}
