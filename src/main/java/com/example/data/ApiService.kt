/*
 * Declares the Retrofit endpoints of a PHP backend, each a suspend call returning a Moshi-decoded
 * response type. The sign-in calls send no user header: availability check, register, code
 * verification, login and password reset. Every other call sends the acting user's id in a User-Id
 * header, and some also pass a separate target id. Several scripts serve more than one verb or
 * payload. For example, profile.php handles fetch, update and avatar upload, and chat_members.php
 * handles list, add, remove, group update and avatar upload. Request bodies are untyped maps, so
 * their field names and value types are fixed only by the calling code.
 */
package com.example.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @POST("check_availability.php")
    suspend fun checkAvailability(@Body body: Map<String, String>): BaseResponse

    @POST("register.php")
    suspend fun register(@Body body: Map<String, String>): AuthResponse

    @POST("verify_code.php")
    suspend fun verifyCode(@Body body: Map<String, String>): AuthResponse

    @POST("login.php")
    suspend fun login(@Body body: Map<String, String>): AuthResponse

    @POST("reset_password.php")
    suspend fun resetPassword(@Body body: Map<String, String>): BaseResponse

    /**
     * A null targetUserId omits the user_id query parameter entirely.
     */
    @GET("profile.php")
    suspend fun getProfile(
        @Header("User-Id") userId: Int,
        @Query("user_id") targetUserId: Int? = null
    ): AuthResponse

    @POST("profile.php")
    suspend fun updateProfile(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, String>
    ): AuthResponse

    /**
     * With a MultipartBody.Part the annotation takes no name, so the part must carry its own form
     * name and filename.
     */
    @Multipart
    @POST("profile.php")
    suspend fun uploadAvatar(
        @Header("User-Id") userId: Int,
        @Part avatar: MultipartBody.Part
    ): AuthResponse

    @GET("chats.php")
    suspend fun getChats(
        @Header("User-Id") userId: Int
    ): ChatsResponse

    /**
     * afterId and beforeId default to 0 and limit to 30; all three are always sent, because
     * Retrofit omits only null query values.
     */
    @GET("messages.php")
    suspend fun getMessages(
        @Header("User-Id") userId: Int,
        @Query("chat_id") chatId: Int,
        @Query("after_id") afterId: Int = 0,
        @Query("before_id") beforeId: Int = 0,
        @Query("limit") limit: Int = 30
    ): MessagesResponse

    @POST("messages.php")
    suspend fun sendMessage(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): BaseResponse

    @Multipart
    @POST("upload_photo.php")
    suspend fun uploadPhoto(
        @Header("User-Id") userId: Int,
        @Part photo: MultipartBody.Part
    ): PhotoUploadResponse

    @POST("chats.php")
    suspend fun createChat(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ChatCreateResponse

    /**
     * The chat to delete is passed in the query string, not in a body.
     */
    @DELETE("chats.php")
    suspend fun deleteChat(
        @Header("User-Id") userId: Int,
        @Query("chat_id") chatId: Int
    ): BaseResponse

    @GET("chat_members.php")
    suspend fun getMembers(
        @Header("User-Id") userId: Int,
        @Query("chat_id") chatId: Int
    ): MembersResponse

    @POST("chat_members.php")
    suspend fun manageMember(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): BaseResponse

    /**
     * Both the chat and the removed user go in the query, while the acting user stays in the
     * header.
     */
    @DELETE("chat_members.php")
    suspend fun removeMember(
        @Header("User-Id") userId: Int,
        @Query("chat_id") chatId: Int,
        @Query("user_id") targetUserId: Int
    ): BaseResponse

    @PUT("chat_members.php")
    suspend fun updateGroup(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): BaseResponse

    /**
     * chat_id goes as its own named text part next to the file, since a multipart request has no
     * JSON body.
     */
    @Multipart
    @POST("chat_members.php")
    suspend fun uploadChatAvatar(
        @Header("User-Id") userId: Int,
        @Part("chat_id") chatIdBody: RequestBody,
        @Part avatar: MultipartBody.Part
    ): AuthResponse

    @GET("bots.php")
    suspend fun getBots(
        @Header("User-Id") userId: Int
    ): BotsResponse

    @POST("bots.php")
    suspend fun manageBot(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): BaseResponse

    @Multipart
    @POST("bots.php")
    suspend fun uploadBotAvatar(
        @Header("User-Id") userId: Int,
        @Part("bot_user_id") botUserIdBody: RequestBody,
        @Part avatar: MultipartBody.Part
    ): AuthResponse

    @POST("zp.php")
    suspend fun zpAction(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ZpActionResponse

    /**
     * Retrofit URL-encodes the query text, so spaces and Cyrillic need no prior encoding.
     */
    @GET("search.php")
    suspend fun search(
        @Header("User-Id") userId: Int,
        @Query("q") query: String
    ): SearchResponse

    @POST("polls.php")
    suspend fun votePoll(
        @Header("User-Id") userId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): PollVoteResponse
}
