/*
 * Declares the Retrofit endpoints that the repositories call. Each one is a POST whose path names
 * the server action, with the nValue string sent as query parameter n and a ready-built
 * RequestBody as the body. Every method returns a raw Call<ResponseBody> rather than a typed
 * model, so callers execute the call, read the bytes and parse the JSON themselves. In the
 * repositories shown, nValue and the body both come from one RequestHelper.buildSignedRequest
 * result, and the same nValue is passed again to decrypt the reply.
 */
package com.belvafen.yfbpd.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segment the base URL carries.
 */
interface ApiService {

    /**
     * 获取邀请域名
     */
    @POST("/invite/getdomain")
    fun getInviteDomain(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 登录
     */
    @POST("/user/login")
    fun login(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 注销账号
     */
    @POST("/user/delaccount")
    fun deleteAccount(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 获取系统配置
     */
    @POST("/config/getsys")
    fun getSystemConfig(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 获取备份配置
     */
    @POST("/config/getbackup")
    fun getBackupConfig(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 获取线路列表
     */
    @POST("/service/getlines")
    fun getLines(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 获取产品列表
     */
    @POST("/service/getproducts")
    fun getProducts(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 修改密码
     */
    @POST("/user/changepwd")
    fun changePassword(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 获取节点信息列表
     */
    @POST("/service/getnodes")
    fun getNodes(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 注册
     */
    @POST("/user/register")
    fun register(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

    /**
     * 获取用户信息
     */
    @POST("/user/getuserinfo")
    fun getUserInfo(
        @Query("n") nValue: String,
        @Body requestBody: RequestBody
    ): Call<ResponseBody>

}
