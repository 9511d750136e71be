package com.peltelor.smartfare.network.model

import com.google.gson.annotations.SerializedName

/**
 * Model dữ liệu cho một phần của API phân trang.
 */
data class PaginatedData<T>(
    @SerializedName("current_page") val currentPage: Int? = null,
    @SerializedName("data") val data: List<T>? = null,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("per_page") val perPage: Int? = null,
    @SerializedName("last_page") val lastPage: Int? = null
)
