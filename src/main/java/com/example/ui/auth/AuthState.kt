package com.example.ui.auth

import androidx.compose.runtime.MutableState

// Reads and writes of the login screen's state holders, as the auth actions call them.

fun getServerUrl(state: MutableState<String>): String = state.value
fun getEmail(state: MutableState<String>): String = state.value
fun getPassword(state: MutableState<String>): String = state.value
fun setRegisterStep(state: MutableState<Int>, step: Int) { state.value = step }
fun setErrorMessage(state: MutableState<String>, message: String) { state.value = message }
fun setSuccessMessage(state: MutableState<String>, message: String) { state.value = message }
fun setCheckingAvailability(state: MutableState<Boolean>, checking: Boolean) { state.value = checking }
fun setPendingVerificationUsername(state: MutableState<String?>, username: String?) { state.value = username }
fun set2faMode(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
fun setLoading(state: MutableState<Boolean>, loading: Boolean) { state.value = loading }
