/*
 * Room database holding users, auth logs, sync logs and trip records, handed out as one
 * process-wide instance. getDatabase builds it once with the application context, so a passed
 * Activity is not kept, and later calls return the cached INSTANCE. Opening a version 6 file runs
 * MIGRATION_6_7, which only adds trip_records; a file at a version with no migration path has its
 * tables dropped and rebuilt empty by the destructive fallback.
 */
package com.peltelor.smartfare.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration added below, or fallbackToDestructiveMigration wipes
 * the stored data.
 */
@Database(entities = [User::class, AuthLog::class, ApiSyncLog::class, TripRecord::class], version = 7, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun authLogDao(): AuthLogDao
    abstract fun apiSyncLogDao(): ApiSyncLogDao
    abstract fun tripRecordDao(): TripRecordDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Adds the trip_records table
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column names, types and NOT NULL flags must match TripRecord exactly, or Room's
                // schema check fails when the database opens.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `trip_records` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `startTime` INTEGER NOT NULL,
                        `endTime` INTEGER NOT NULL,
                        `startLocation` TEXT NOT NULL,
                        `endLocation` TEXT NOT NULL,
                        `totalPunches` INTEGER NOT NULL,
                        `totalFare` REAL NOT NULL,
                        `syncedCount` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `busNumber` TEXT NOT NULL,
                        `deviceName` TEXT NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a thread that waited here takes the built one
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "desfire_database"
                )
                    .addMigrations(MIGRATION_6_7)
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
