/*
 * Room queries over three tables: contacts stored by the app, favorite references keyed by refKey,
 * and recently opened contacts. Queries returning Flow emit again whenever their table changes,
 * while suspend calls run once. Favorites and recents insert with REPLACE, so writing an existing
 * refKey overwrites that row and refreshes its createdAt or openedAt.
 */
package com.brilevio.simplephone.data.local

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppContactDao {

    // --- app contacts ---
    @Insert
    suspend fun insert(contact: AppContactEntity): Long

    @Update
    suspend fun update(contact: AppContactEntity)

    /**
     * NOCASE makes the sort case-insensitive, so "alice" comes before "Bob" rather than after it.
     */
    @Query("SELECT * FROM app_contacts ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<AppContactEntity>>

    @Query("SELECT * FROM app_contacts ORDER BY name COLLATE NOCASE ASC")
    suspend fun getAll(): List<AppContactEntity>

    @Query("SELECT * FROM app_contacts WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): AppContactEntity?

    @Query("DELETE FROM app_contacts WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM app_contacts")
    suspend fun deleteAll()

    // --- favorites ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavorite(favorite: FavoriteRefEntity)

    @Query("DELETE FROM favorite_refs WHERE refKey = :refKey")
    suspend fun deleteFavorite(refKey: String)

    /**
     * EXISTS yields 0 or 1, which Room returns as false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_refs WHERE refKey = :refKey)")
    suspend fun isFavorite(refKey: String): Boolean

    @Query("SELECT refKey FROM favorite_refs ORDER BY createdAt DESC")
    fun observeFavoriteKeys(): Flow<List<String>>

    /**
     * Concatenating '%' matches every key that starts with prefix; a % or _ inside prefix also
     * acts as a wildcard.
     */
    @Query("DELETE FROM favorite_refs WHERE refKey LIKE :prefix || '%'")
    suspend fun deleteFavoritesWithPrefix(prefix: String)

    // --- recents ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecent(recent: RecentContactEntity)

    @Query(
        "SELECT * FROM recent_contacts ORDER BY openedAt DESC LIMIT :limit"
    )
    /**
     * The default of 50 matches the number of rows pruneRecents keeps.
     */
    fun observeRecents(limit: Int = 50): Flow<List<RecentContactEntity>>

    @Query("DELETE FROM recent_contacts WHERE refKey = :refKey")
    suspend fun deleteRecent(refKey: String)

    @Query("DELETE FROM recent_contacts")
    suspend fun clearRecents()

    /**
     * Only rows whose store is the literal 'phone' are removed, so other stores with the same
     * contactId stay.
     */
    @Query("DELETE FROM recent_contacts WHERE store = 'phone' AND contactId = :contactId")
    suspend fun deleteRecentPhoneContact(contactId: Long)

    @Query(
        """
        DELETE FROM recent_contacts
        WHERE refKey NOT IN (
            SELECT refKey FROM recent_contacts
            ORDER BY openedAt DESC
            LIMIT 50
        )
        """
    )
    /**
     * Keeps the 50 newest rows by openedAt; with 53 rows, the 3 oldest are deleted.
     */
    suspend fun pruneRecents()
}
