/*
 * Implements AppContactDao over a Room database, storing app-owned contacts in app_contacts,
 * favorite keys in favorite_refs and recently opened contacts in recent_contacts. Writes go
 * through prepared adapters built once in the constructor or through one-off DELETE statements,
 * and each write runs in a writable transaction via performSuspending. One-shot reads run
 * read-only without a transaction. The observe methods return Flows from createFlow that re-run
 * their query whenever a listed table changes. Every statement is prepared on the connection Room
 * hands in and is closed in a finally block, so errors never leave it open.
 */
package com.brilevio.simplephone.data.local

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds no state beyond the database handle and four reusable adapters, so one instance can serve
 * every caller that shares the same RoomDatabase.
 */
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
class AppContactDao_Impl(
  __db: RoomDatabase,
) : AppContactDao {
  /**
   * The database every method runs against; it supplies the connections passed into each block.
   */
  private val db: RoomDatabase

  /**
   * Inserts an app contact and reports its new row id; see the SQL below for how an id of 0 is
   * handled.
   */
  private val insertAdapterOfAppContactEntity: EntityInsertAdapter<AppContactEntity>

  /**
   * Writes a favorite key, replacing any row it clashes with, which is what makes upsertFavorite
   * an upsert.
   */
  private val insertAdapterOfFavoriteRefEntity: EntityInsertAdapter<FavoriteRefEntity>

  /**
   * Writes a recent-contact row with the same replace-on-conflict behavior, so reopening a contact
   * under the same key overwrites its row.
   */
  private val insertAdapterOfRecentContactEntity: EntityInsertAdapter<RecentContactEntity>

  /**
   * Updates an existing app contact matched by its id.
   */
  private val updateAdapterOfAppContactEntity: EntityDeleteOrUpdateAdapter<AppContactEntity>
  /**
   * All four adapters are created here, before any method can run, so they are never null when
   * used.
   */
  init {
    this.db = __db
    this.insertAdapterOfAppContactEntity = object : EntityInsertAdapter<AppContactEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, which for an integer primary key makes
      // SQLite choose a fresh id; any other id is stored as given, and OR ABORT makes a clash on
      // an existing id fail with an exception instead of overwriting.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `app_contacts` (`id`,`name`,`phone`,`email`,`notes`,`photoFile`,`phones`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Parameter order must match the column list above: 1 id, 2 name, 3 phone, 4 email, 5 notes,
      // 6 photoFile, 7 phones.
      protected override fun bind(statement: SQLiteStatement, entity: AppContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        // Nullable fields are bound with bindNull when absent, so the column stores SQL NULL
        // rather than any text.
        val _tmpPhone: String? = entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPhone)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpEmail)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNotes)
        }
        val _tmpPhotoFile: String? = entity.photoFile
        if (_tmpPhotoFile == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPhotoFile)
        }
        val _tmpPhones: String? = entity.phones
        if (_tmpPhones == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPhones)
        }
      }
    }
    this.insertAdapterOfFavoriteRefEntity = object : EntityInsertAdapter<FavoriteRefEntity>() {
      // OR REPLACE deletes any row that clashes on a unique or primary key and writes this one, so
      // the same refKey saved twice ends as a single row carrying the later createdAt.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorite_refs` (`refKey`,`createdAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteRefEntity) {
        statement.bindText(1, entity.refKey)
        statement.bindLong(2, entity.createdAt)
      }
    }
    this.insertAdapterOfRecentContactEntity = object : EntityInsertAdapter<RecentContactEntity>() {
      // Same replace rule as favorites: saving a refKey that is already present replaces the whole
      // row, including openedAt, which moves it to the front of observeRecents.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recent_contacts` (`refKey`,`store`,`appId`,`contactId`,`lookupKey`,`openedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentContactEntity) {
        statement.bindText(1, entity.refKey)
        statement.bindText(2, entity.store)
        // appId, contactId and lookupKey may each be absent, and a missing one is stored as NULL;
        // store and openedAt are always bound.
        val _tmpAppId: Long? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpAppId)
        }
        val _tmpContactId: Long? = entity.contactId
        if (_tmpContactId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpContactId)
        }
        val _tmpLookupKey: String? = entity.lookupKey
        if (_tmpLookupKey == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLookupKey)
        }
        statement.bindLong(6, entity.openedAt)
      }
    }
    this.updateAdapterOfAppContactEntity = object : EntityDeleteOrUpdateAdapter<AppContactEntity>() {
      // The id appears twice: SET id = ? rewrites it with the same value and WHERE id = ? picks
      // the row. Both come from entity.id, so the id never changes, and an entity whose id matches
      // no row updates nothing and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `app_contacts` SET `id` = ?,`name` = ?,`phone` = ?,`email` = ?,`notes` = ?,`photoFile` = ?,`phones` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmpPhone: String? = entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPhone)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpEmail)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNotes)
        }
        val _tmpPhotoFile: String? = entity.photoFile
        if (_tmpPhotoFile == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPhotoFile)
        }
        val _tmpPhones: String? = entity.phones
        if (_tmpPhones == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPhones)
        }
        // Parameter 8 fills the WHERE clause; leaving it unbound would leave the WHERE value
        // unset, so no row would be selected.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Returns the row id of the inserted row. For a contact passed with id 0 this is the id SQLite
   * assigned, e.g. 42, which the caller needs to refer to the new contact later.
   */
  public override suspend fun insert(contact: AppContactEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfAppContactEntity.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * Runs in a writable transaction; replace-on-conflict means the call succeeds whether or not the
   * key is already a favorite.
   */
  public override suspend fun upsertFavorite(favorite: FavoriteRefEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfFavoriteRefEntity.insert(_connection, favorite)
  }

  /**
   * Writes only the one row. Trimming the table to its most recent rows is left to pruneRecents,
   * which must be called separately.
   */
  public override suspend fun upsertRecent(recent: RecentContactEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfRecentContactEntity.insert(_connection, recent)
  }

  /**
   * The adapter's affected-row count is discarded, so callers cannot tell whether any row matched.
   */
  public override suspend fun update(contact: AppContactEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfAppContactEntity.handle(_connection, contact)
  }

  /**
   * Emits the full contact list when collected and again each time app_contacts changes; writes to
   * favorite_refs or recent_contacts do not trigger it.
   */
  public override fun observeAll(): Flow<List<AppContactEntity>> {
    val _sql: String = "SELECT * FROM app_contacts"
    return createFlow(db, false, arrayOf("app_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *, so the mapping does not
        // depend on table column order; a missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoFile: Int = getColumnIndexOrThrow(_stmt, "photoFile")
        val _columnIndexOfPhones: Int = getColumnIndexOrThrow(_stmt, "phones")
        val _result: MutableList<AppContactEntity> = mutableListOf()
        // step() advances one row at a time and returns false past the last row, so an empty table
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: AppContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoFile: String?
          if (_stmt.isNull(_columnIndexOfPhotoFile)) {
            _tmpPhotoFile = null
          } else {
            _tmpPhotoFile = _stmt.getText(_columnIndexOfPhotoFile)
          }
          val _tmpPhones: String?
          if (_stmt.isNull(_columnIndexOfPhones)) {
            _tmpPhones = null
          } else {
            _tmpPhones = _stmt.getText(_columnIndexOfPhones)
          }
          // Argument order must match AppContactEntity's constructor: id, name, phone, email,
          // notes, photoFile, phones.
          _item = AppContactEntity(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpNotes,_tmpPhotoFile,_tmpPhones)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as observeAll but runs once, read-only and outside a transaction, returning a
   * snapshot that does not update.
   */
  public override suspend fun getAll(): List<AppContactEntity> {
    val _sql: String = "SELECT * FROM app_contacts"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoFile: Int = getColumnIndexOrThrow(_stmt, "photoFile")
        val _columnIndexOfPhones: Int = getColumnIndexOrThrow(_stmt, "phones")
        val _result: MutableList<AppContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoFile: String?
          if (_stmt.isNull(_columnIndexOfPhotoFile)) {
            _tmpPhotoFile = null
          } else {
            _tmpPhotoFile = _stmt.getText(_columnIndexOfPhotoFile)
          }
          val _tmpPhones: String?
          if (_stmt.isNull(_columnIndexOfPhones)) {
            _tmpPhones = null
          } else {
            _tmpPhones = _stmt.getText(_columnIndexOfPhones)
          }
          _item = AppContactEntity(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpNotes,_tmpPhotoFile,_tmpPhones)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this id. The id is bound before the column lookups, which read
   * only the statement's column names.
   */
  public override suspend fun getById(id: Long): AppContactEntity? {
    val _sql: String = "SELECT * FROM app_contacts WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoFile: Int = getColumnIndexOrThrow(_stmt, "photoFile")
        val _columnIndexOfPhones: Int = getColumnIndexOrThrow(_stmt, "phones")
        val _result: AppContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpPhotoFile: String?
          if (_stmt.isNull(_columnIndexOfPhotoFile)) {
            _tmpPhotoFile = null
          } else {
            _tmpPhotoFile = _stmt.getText(_columnIndexOfPhotoFile)
          }
          val _tmpPhones: String?
          if (_stmt.isNull(_columnIndexOfPhones)) {
            _tmpPhones = null
          } else {
            _tmpPhones = _stmt.getText(_columnIndexOfPhones)
          }
          _result = AppContactEntity(_tmpId,_tmpName,_tmpPhone,_tmpEmail,_tmpNotes,_tmpPhotoFile,_tmpPhones)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the stored refKeys in whatever order SQLite returns them, re-running whenever
   * favorite_refs changes.
   */
  public override fun observeFavoriteKeys(): Flow<List<String>> {
    val _sql: String = "SELECT refKey FROM favorite_refs"
    return createFlow(db, false, arrayOf("favorite_refs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is safe because the query selects refKey alone.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers membership without loading rows. EXISTS always yields exactly one row holding 0 or 1,
   * so the else branch is only a fallback.
   */
  public override suspend fun isFavorite(refKey: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorite_refs WHERE refKey = ?)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, refKey)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          // Any nonzero value counts as true; EXISTS gives 1 when a row matches and 0 otherwise.
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most limit rows, newest openedAt first; for example a limit of 10 shows the ten most
   * recently opened entries. In SQLite a negative LIMIT removes the cap, and the Flow re-runs
   * whenever recent_contacts changes.
   */
  public override fun observeRecents(limit: Int): Flow<List<RecentContactEntity>> {
    val _sql: String = "SELECT * FROM recent_contacts ORDER BY openedAt DESC LIMIT ?"
    return createFlow(db, false, arrayOf("recent_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as a parameter instead of being pasted into the SQL, so one SQL text
        // serves every limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRefKey: Int = getColumnIndexOrThrow(_stmt, "refKey")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfLookupKey: Int = getColumnIndexOrThrow(_stmt, "lookupKey")
        val _columnIndexOfOpenedAt: Int = getColumnIndexOrThrow(_stmt, "openedAt")
        val _result: MutableList<RecentContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentContactEntity
          val _tmpRefKey: String
          _tmpRefKey = _stmt.getText(_columnIndexOfRefKey)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          // appId and contactId are read as Long only when not NULL, keeping a missing id distinct
          // from 0.
          val _tmpAppId: Long?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId)
          }
          val _tmpContactId: Long?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getLong(_columnIndexOfContactId)
          }
          val _tmpLookupKey: String?
          if (_stmt.isNull(_columnIndexOfLookupKey)) {
            _tmpLookupKey = null
          } else {
            _tmpLookupKey = _stmt.getText(_columnIndexOfLookupKey)
          }
          val _tmpOpenedAt: Long
          _tmpOpenedAt = _stmt.getLong(_columnIndexOfOpenedAt)
          _item = RecentContactEntity(_tmpRefKey,_tmpStore,_tmpAppId,_tmpContactId,_tmpLookupKey,_tmpOpenedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the contact row. Favorite and recent rows that refer to it are untouched by this
   * statement, and an unknown id simply deletes nothing.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM app_contacts WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // For a DELETE, step() executes the statement; its boolean result carries nothing here and
        // is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears app_contacts only; favorite_refs and recent_contacts keep their rows.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM app_contacts"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches the exact refKey; a key that is not a favorite deletes nothing and raises no error.
   */
  public override suspend fun deleteFavorite(refKey: String): Unit {
    val _sql: String = "DELETE FROM favorite_refs WHERE refKey = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, refKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The argument is used as a LIKE pattern exactly as given, so it removes keys by prefix only if
   * it ends with %, e.g. "app:%". Any % or _ inside it also act as wildcards, and SQLite's LIKE
   * ignores ASCII case by default.
   */
  public override suspend fun deleteFavoritesWithPrefix(prefix: String): Unit {
    val _sql: String = "DELETE FROM favorite_refs WHERE refKey LIKE ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the recent row with exactly this refKey; unknown keys are a no-op.
   */
  public override suspend fun deleteRecent(refKey: String): Unit {
    val _sql: String = "DELETE FROM recent_contacts WHERE refKey = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, refKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Limited to rows whose store is the literal 'PHONE', so a recent entry from another store that
   * happens to share the contactId is kept.
   */
  public override suspend fun deleteRecentPhoneContact(contactId: Long): Unit {
    val _sql: String = "DELETE FROM recent_contacts WHERE store = 'PHONE' AND contactId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contactId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the 50 most recently opened rows and deletes the rest: with 53 rows, the three with the
   * oldest openedAt go, and with 50 or fewer nothing is deleted. When several rows share the
   * openedAt at the cutoff, which of them survive depends on SQLite's order.
   */
  public override suspend fun pruneRecents(): Unit {
    val _sql: String = "DELETE FROM recent_contacts WHERE refKey NOT IN (SELECT refKey FROM recent_contacts ORDER BY openedAt DESC LIMIT 50)"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The subquery and the delete run as a single statement inside the transaction, so the
        // kept set is computed once before any row is removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties recent_contacts completely, unlike pruneRecents, which keeps the newest 50.
   */
  public override suspend fun clearRecents(): Unit {
    val _sql: String = "DELETE FROM recent_contacts"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps directly to a Long or String bind, so this DAO
   * needs no type converters.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
