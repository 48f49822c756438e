package com.example.ui.main

import androidx.compose.runtime.MutableState
import com.example.data.Chat
import com.example.data.ChatMember
import com.example.data.Message

// Reads and writes of the main screen's state holders, as the screen's actions call them.

fun conversationMessages(state: MutableState<List<Message>>): List<Message> = state.value
fun setConversationMessages(state: MutableState<List<Message>>, messages: List<Message>) { state.value = messages }
fun conversationLastFetchedId(state: MutableState<Int>): Int = state.value
fun setConversationLastFetchedId(state: MutableState<Int>, id: Int) { state.value = id }
fun setConversationIsSending(state: MutableState<Boolean>, sending: Boolean) { state.value = sending }
fun conversationReplyingTo(state: MutableState<Message?>): Message? = state.value
fun setConversationReplyingTo(state: MutableState<Message?>, message: Message?) { state.value = message }
fun setConversationUploading(state: MutableState<Boolean>, uploading: Boolean) { state.value = uploading }
fun setConversationActivePhotoUrl(state: MutableState<String?>, url: String?) { state.value = url }
fun setMessageToForward(state: MutableState<Message?>, message: Message?) { state.value = message }
fun setMutingMember(state: MutableState<ChatMember?>, member: ChatMember?) { state.value = member }
fun mainScreenActiveChatId(state: MutableState<Int?>): Int? = state.value
fun setMainScreenActiveChatId(state: MutableState<Int?>, id: Int?) { state.value = id }
fun setMainScreenActiveChat(state: MutableState<Chat?>, chat: Chat?) { state.value = chat }
fun getWheelCooldownSec(state: MutableState<Int>): Int = state.value
fun setWheelCooldownSec(state: MutableState<Int>, seconds: Int) { state.value = seconds }
fun getEvenOddCooldownSec(state: MutableState<Int>): Int = state.value
fun setEvenOddCooldownSec(state: MutableState<Int>, seconds: Int) { state.value = seconds }
fun getFastMathCooldownSec(state: MutableState<Int>): Int = state.value
fun setFastMathCooldownSec(state: MutableState<Int>, seconds: Int) { state.value = seconds }
fun setAvatarUrl(state: MutableState<String>, url: String) { state.value = url }
fun setUpdatingInfo(state: MutableState<Boolean>, updating: Boolean) { state.value = updating }
fun getDisplayName(state: MutableState<String>): String = state.value
fun getBio(state: MutableState<String>): String = state.value
fun getAvatarUrl(state: MutableState<String>): String = state.value
fun getEmail(state: MutableState<String>): String = state.value
fun getTwoFactorEnabled(state: MutableState<Boolean>): Boolean = state.value
fun getHideGifts(state: MutableState<Boolean>): Boolean = state.value
