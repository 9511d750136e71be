/*
 * Room entity for a user: card hex, roll, name, pin and a mutable balance.
 */
package com.peltelor.smartfare.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class User(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val cardHex: String,
    val roll: String,
    val name: String,
    val pin: String,
    var balance: Float
)
