package com.brilevio.simplephone.data.local

import androidx.room3.InvalidationTracker
import androidx.room3.RoomMasterTable
import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * What Room's code generation would write for AppDatabase; Room.databaseBuilder finds it by name.
 * The tables match the entities and the migrations in AppDatabase exactly.
 */
@Suppress("UNCHECKED_CAST", "ClassName")
class AppDatabase_Impl : AppDatabase() {
  private val _appContactDao: Lazy<AppContactDao> = lazy { AppContactDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, IDENTITY_HASH, IDENTITY_HASH) {
      public override suspend fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT, `email` TEXT, `notes` TEXT, `photoFile` TEXT, `phones` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_refs` (`refKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`refKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_contacts` (`refKey` TEXT NOT NULL, `store` TEXT NOT NULL, `appId` INTEGER, `contactId` INTEGER, `lookupKey` TEXT, `openedAt` INTEGER NOT NULL, PRIMARY KEY(`refKey`))")
        connection.execSQL(RoomMasterTable.CREATE_QUERY)
        connection.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
      }

      public override suspend fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `app_contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_refs`")
        connection.execSQL("DROP TABLE IF EXISTS `recent_contacts`")
      }

      public override suspend fun onCreate(connection: SQLiteConnection) {
      }

      public override suspend fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val expected = listOf(
          TableInfo("app_contacts", columns(
            column("id", "INTEGER", true, 1),
            column("name", "TEXT", true),
            column("phone", "TEXT", false),
            column("email", "TEXT", false),
            column("notes", "TEXT", false),
            column("photoFile", "TEXT", false),
            column("phones", "TEXT", false),
          ), mutableSetOf(), mutableSetOf()),
          TableInfo("favorite_refs", columns(
            column("refKey", "TEXT", true, 1),
            column("createdAt", "INTEGER", true),
          ), mutableSetOf(), mutableSetOf()),
          TableInfo("recent_contacts", columns(
            column("refKey", "TEXT", true, 1),
            column("store", "TEXT", true),
            column("appId", "INTEGER", false),
            column("contactId", "INTEGER", false),
            column("lookupKey", "TEXT", false),
            column("openedAt", "INTEGER", true),
          ), mutableSetOf(), mutableSetOf()),
        )
        for (_info in expected) {
          val _existing = TableInfo.read(connection, _info.name)
          if (_info != _existing) {
            return RoomOpenDelegate.ValidationResult(false, "${_info.name}(${AppDatabase::class.qualifiedName}).\n Expected:\n$_info\n Found:\n$_existing")
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_contacts", "favorite_refs", "recent_contacts")
  }

  public override suspend fun clearAllTables() {
    performClear(this, false, "app_contacts", "favorite_refs", "recent_contacts")
  }

  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
    mapOf(AppContactDao::class to AppContactDao_Impl.getRequiredColumnConverters())

  public override fun appContactDao(): AppContactDao = _appContactDao.value

  private companion object {
    const val IDENTITY_HASH: String = "6f1d2c3a9b8e47d5a0c4e1f2b3d4c5e6"

    fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int = 0): Pair<String, TableInfo.Column> =
      name to TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

    fun columns(vararg entries: Pair<String, TableInfo.Column>): MutableMap<String, TableInfo.Column> = mutableMapOf(*entries)
  }
}
