/*
 * Room database at schema version 3 holding the contact, favorite and recent tables, created
 * lazily as one shared instance per process. get uses double-checked locking on a volatile field
 * so concurrent callers build only one database. Existing files are upgraded step by step through
 * the registered migrations, each running raw SQL through prepared statements.
 */
package com.brilevio.simplephone.data.local

import android.content.Context
import androidx.room3.Database
import androidx.room3.Room
import androidx.room3.RoomDatabase
import androidx.room3.migration.Migration

@Database(
    entities = [
        AppContactEntity::class,
        FavoriteRefEntity::class,
        RecentContactEntity::class
    ],
    version = 3,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appContactDao(): AppContactDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The table SQL must match the entity definitions, because Room validates the schema after
         * migrating and fails to open otherwise.
         */
        private val MIGRATION_1_2 = Migration(1, 2) { connection ->
            connection.prepare(
                "CREATE TABLE IF NOT EXISTS `favorite_refs` (`refKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`refKey`))"
            ).use { it.step() }
            connection.prepare(
                "CREATE TABLE IF NOT EXISTS `recent_contacts` (`refKey` TEXT NOT NULL, `store` TEXT NOT NULL, `appId` INTEGER, `contactId` INTEGER, `lookupKey` TEXT, `openedAt` INTEGER NOT NULL, PRIMARY KEY(`refKey`))"
            ).use { it.step() }
        }

        // Additive: a new nullable `phones` column (newline-delimited extra numbers). Existing
        // rows keep their data untouched.
        private val MIGRATION_2_3 = Migration(2, 3) { connection ->
            connection.prepare("ALTER TABLE `app_contacts` ADD COLUMN `phones` TEXT").use { it.step() }
        }

        /**
         * The second null check inside synchronized catches an instance that another thread built
         * while this one waited; applicationContext keeps the instance from holding the caller's
         * context.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "simple-contacts.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
                .also { instance = it }
        }
    }
}
