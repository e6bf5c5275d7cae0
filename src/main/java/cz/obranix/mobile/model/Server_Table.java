package cz.obranix.mobile.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.annotation.ConflictAction;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.c.d;
import com.raizlabs.android.dbflow.sql.language.a.a;
import com.raizlabs.android.dbflow.sql.language.a.c;
import com.raizlabs.android.dbflow.sql.language.u;
import com.raizlabs.android.dbflow.sql.language.w;
import com.raizlabs.android.dbflow.sql.language.x;
import com.raizlabs.android.dbflow.structure.database.i;
import com.raizlabs.android.dbflow.structure.database.j;
import com.raizlabs.android.dbflow.structure.g;

/**
 * Table adapter for the Server model, stored in the `Servers` table; column names here must match
 * the creation query and the statement binders below.
 */
public final class Server_Table extends g<Server> {
  public static final c<Integer> uid = new c<>(Server.class, "uid");
  
  public static final c<String> ServerId = new c<>(Server.class, "ServerId");
  
  public static final c<String> User = new c<>(Server.class, "User");
  
  public static final c<String> Name = new c<>(Server.class, "Name");
  
  public static final c<String> Address = new c<>(Server.class, "Address");
  
  public static final c<String> Port = new c<>(Server.class, "Port");
  
  public static final c<String> Version = new c<>(Server.class, "Version");
  
  public static final c<Boolean> UseSsl = new c<>(Server.class, "UseSsl");
  
  public static final c<String> LastState = new c<>(Server.class, "LastState");
  
  public static final c<Long> LastStateUpdate = new c<>(Server.class, "LastStateUpdate");
  
  /**
   * Order matches the column order of the compiled insert and update queries, uid first.
   */
  public static final a[] ALL_COLUMN_PROPERTIES = new a[] { 
      uid, ServerId, User, Name, Address, Port, Version, UseSsl, LastState, LastStateUpdate };
  
  public Server_Table(com.raizlabs.android.dbflow.config.c databaseHolder) {
    super(databaseHolder);
  }
  
  @Override
  public final Class<Server> getModelClass() {
    return Server.class;
  }
  
  @Override
  public final Server newInstance() {
    return new Server();
  }
  
  @Override
  public final ConflictAction getUpdateOnConflictAction() {
    // REPLACE on update: a row whose new ServerId collides with another row's ServerId replaces
    // that row instead of failing.
    return ConflictAction.REPLACE;
  }
  
  @Override
  public final ConflictAction getInsertOnConflictAction() {
    // REPLACE on insert: inserting a ServerId that already exists deletes the old row and writes a
    // new one, which gets a new uid.
    return ConflictAction.REPLACE;
  }
  
  @Override
  public final c getProperty(String columnName) {
    // The name is put into backtick form before matching, so both plain and quoted column names
    // resolve; anything else throws.
    switch (QueryBuilder.f(columnName)) {
      case "`uid`":
        return uid;
      case "`ServerId`":
        return ServerId;
      case "`User`":
        return User;
      case "`Name`":
        return Name;
      case "`Address`":
        return Address;
      case "`Port`":
        return Port;
      case "`Version`":
        return Version;
      case "`UseSsl`":
        return UseSsl;
      case "`LastState`":
        return LastState;
      case "`LastStateUpdate`":
        return LastStateUpdate;
    } 
    throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
  }
  
  @Override
  public final void updateAutoIncrement(Server model, Number id) {
    model.uid = id.intValue();
  }
  
  @Override
  public final Number getAutoIncrementingId(Server model) {
    return Integer.valueOf(model.uid);
  }
  
  @Override
  public final String getAutoIncrementingColumnName() {
    return "uid";
  }
  
  @Override
  public final a[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }
  
  @Override
  public final void bindToInsertValues(ContentValues values, Server model) {
    values.put("`ServerId`", model.id);
    values.put("`User`", model.user);
    values.put("`Name`", model.name);
    values.put("`Address`", model.address);
    values.put("`Port`", model.port);
    values.put("`Version`", model.version);
    values.put("`UseSsl`", Integer.valueOf(model.useSsl ? 1 : 0));
    values.put("`LastState`", model.lastState);
    values.put("`LastStateUpdate`", Long.valueOf(model.lastStateUpdate));
  }
  
  @Override
  public final void bindToContentValues(ContentValues values, Server model) {
    values.put("`uid`", Integer.valueOf(model.uid));
    bindToInsertValues(values, model);
  }
  
  @Override
  public final void bindToInsertStatement(com.raizlabs.android.dbflow.structure.database.g statement, Server model, int start) {
    statement.b(start + 1, model.id);
    statement.b(start + 2, model.user);
    statement.b(start + 3, model.name);
    statement.b(start + 4, model.address);
    statement.b(start + 5, model.port);
    statement.b(start + 6, model.version);
    statement.a(start + 7, model.useSsl ? 1L : 0L);
    statement.b(start + 8, model.lastState);
    statement.a(start + 9, model.lastStateUpdate);
  }
  
  @Override
  public final void bindToStatement(com.raizlabs.android.dbflow.structure.database.g statement, Server model) {
    statement.a(1, model.uid);
    bindToInsertStatement(statement, model, 1);
  }
  
  @Override
  public final void bindToUpdateStatement(com.raizlabs.android.dbflow.structure.database.g statement, Server model) {
    statement.a(1, model.uid);
    statement.b(2, model.id);
    statement.b(3, model.user);
    statement.b(4, model.name);
    statement.b(5, model.address);
    statement.b(6, model.port);
    statement.b(7, model.version);
    statement.a(8, model.useSsl ? 1L : 0L);
    statement.b(9, model.lastState);
    statement.a(10, model.lastStateUpdate);
    statement.a(11, model.uid);
  }
  
  @Override
  public final void bindToDeleteStatement(com.raizlabs.android.dbflow.structure.database.g statement, Server model) {
    statement.a(1, model.uid);
  }
  
  @Override
  public final void loadFromCursor(j cursor, Server model) {
    model.uid = cursor.b("uid");
    model.id = cursor.a("ServerId");
    model.user = cursor.a("User");
    model.name = cursor.a("Name");
    model.address = cursor.a("Address");
    model.port = cursor.a("Port");
    model.version = cursor.a("Version");
    int index_UseSsl = cursor.getColumnIndex("UseSsl");
    if (index_UseSsl != -1 && !cursor.isNull(index_UseSsl)) {
      model.useSsl = cursor.i(index_UseSsl);
    } else {
      model.useSsl = false;
    } 
    model.lastState = cursor.a("LastState");
    model.lastStateUpdate = cursor.e("LastStateUpdate");
  }
  
  @Override
  public final boolean exists(Server model, i databaseWrapper) {
    return (model.uid > 0 && 
      x.b().a(Server.class).a(new w[] { getPrimaryConditionClause(model) }).f(databaseWrapper));
  }
  
  @Override
  public final u getPrimaryConditionClause(Server model) {
    u clause = u.i();
    clause.b(uid.b(Integer.valueOf(model.uid)));
    return clause;
  }
  
  @Override
  public final String getCreationQuery() {
    // ServerId is UNIQUE ON CONFLICT REPLACE, so at most one row per server id ever exists.
    return "CREATE TABLE IF NOT EXISTS `Servers`(`uid` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ON CONFLICT REPLACE, `ServerId` TEXT UNIQUE ON CONFLICT REPLACE, `User` TEXT, `Name` TEXT, `Address` TEXT, `Port` TEXT, `Version` TEXT, `UseSsl` INTEGER, `LastState` TEXT, `LastStateUpdate` INTEGER)";
  }
  
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT OR REPLACE INTO `Servers`(`ServerId`,`User`,`Name`,`Address`,`Port`,`Version`,`UseSsl`,`LastState`,`LastStateUpdate`) VALUES (?,?,?,?,?,?,?,?,?)";
  }
  
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT OR REPLACE INTO `Servers`(`uid`,`ServerId`,`User`,`Name`,`Address`,`Port`,`Version`,`UseSsl`,`LastState`,`LastStateUpdate`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }
  
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE OR REPLACE `Servers` SET `uid`=?,`ServerId`=?,`User`=?,`Name`=?,`Address`=?,`Port`=?,`Version`=?,`UseSsl`=?,`LastState`=?,`LastStateUpdate`=? WHERE `uid`=?";
  }
  
  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Servers` WHERE `uid`=?";
  }
  
  @Override
  public final String getTableName() {
    return "`Servers`";
  }
  
  @Override
  public final d<Server> createSingleModelSaver() {
    return new com.raizlabs.android.dbflow.sql.c.a<>();
  }
}
