/*
 * Room data access for the users table: inserts overwrite rows with a matching key, reads fetch
 * one user by roll or the whole table, and a single query empties it.
 */
package com.peltelor.smartfare.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UserDao {
    /**
     * With REPLACE, an insert whose primary key already exists replaces that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: User)

    /**
     * Each list element follows the same replace rule, so duplicates within the list leave the
     * last one stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUsers(users: List<User>)

    @Update
    suspend fun updateUser(user: User)

    @Query("SELECT * FROM users WHERE roll = :roll")
    suspend fun getUserByRoll(roll: String): User?

    @Query("SELECT * FROM users")
    suspend fun getAllUsers(): List<User>

    @Query("DELETE FROM users")
    suspend fun deleteAllUsers()
}
