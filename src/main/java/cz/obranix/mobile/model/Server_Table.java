/*
 * Maps the Server model onto the `Servers` SQLite table for DBFlow. The static properties name
 * each column for queries, the bind methods copy model fields into statement placeholders or
 * ContentValues in the column order of the matching SQL string, and loadFromCursor copies a row
 * back into a model. uid is the auto-increment key: plain inserts leave it out so SQLite assigns
 * it and updateAutoIncrement writes it back, while updates, deletes and exists all match rows by
 * uid. Inserts and updates resolve conflicts with REPLACE, so saving a Server whose ServerId is
 * already stored replaces that row.
 */
package cz.obranix.mobile.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.annotation.ConflictAction;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;

public final class Server_Table extends ModelAdapter<Server> {
  public static final Property<Integer> uid = new Property<>(Server.class, "uid");
  
  public static final Property<String> ServerId = new Property<>(Server.class, "ServerId");
  
  public static final Property<String> User = new Property<>(Server.class, "User");
  
  public static final Property<String> Name = new Property<>(Server.class, "Name");
  
  public static final Property<String> Address = new Property<>(Server.class, "Address");
  
  public static final Property<String> Port = new Property<>(Server.class, "Port");
  
  public static final Property<String> Version = new Property<>(Server.class, "Version");
  
  public static final Property<Boolean> UseSsl = new Property<>(Server.class, "UseSsl");
  
  public static final Property<String> LastState = new Property<>(Server.class, "LastState");
  
  public static final Property<Long> LastStateUpdate = new Property<>(Server.class, "LastStateUpdate");
  
  /**
   * Same column order as the creation query and the compiled insert query, with uid first.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[] { 
      uid, ServerId, User, Name, Address, Port, Version, UseSsl, LastState, LastStateUpdate };
  
  public Server_Table(DatabaseDefinition databaseHolder) {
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
    // REPLACE makes an update that hits a UNIQUE column overwrite the clashing row rather than
    // abort.
    return ConflictAction.REPLACE;
  }
  
  @Override
  public final ConflictAction getInsertOnConflictAction() {
    return ConflictAction.REPLACE;
  }
  
  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded adds backticks to a bare name, so both "Port" and "`Port`" reach the same
    // case; any name that is not a column of this table throws.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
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
    // Receives the row id of a new insert; intValue narrows the Number to int to fit uid.
    model.uid = id.intValue();
  }
  
  @Override
  public final Number getAutoIncrementingId(Server model) {
    return model.uid;
  }
  
  @Override
  public final String getAutoIncrementingColumnName() {
    return "uid";
  }
  
  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }
  
  @Override
  public final void bindToInsertValues(ContentValues values, Server model) {
    // Leaves out uid so the key comes from SQLite; values are keyed by quoted column names, and
    // UseSsl is stored as 1 or 0.
    values.put("`ServerId`", model.id);
    values.put("`User`", model.user);
    values.put("`Name`", model.name);
    values.put("`Address`", model.address);
    values.put("`Port`", model.port);
    values.put("`Version`", model.version);
    values.put("`UseSsl`", model.useSsl ? 1 : 0);
    values.put("`LastState`", model.lastState);
    values.put("`LastStateUpdate`", model.lastStateUpdate);
  }
  
  @Override
  public final void bindToContentValues(ContentValues values, Server model) {
    // Adds uid ahead of the other columns, for writes that carry an existing key.
    values.put("`uid`", model.uid);
    bindToInsertValues(values, model);
  }
  
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Server model, int start) {
    // Binds nine placeholders from start + 1; with start 0 they fill the nine ? of
    // getInsertStatementQuery, in its column order.
    statement.bindStringOrNull(start + 1, model.id);
    statement.bindStringOrNull(start + 2, model.user);
    statement.bindStringOrNull(start + 3, model.name);
    statement.bindStringOrNull(start + 4, model.address);
    statement.bindStringOrNull(start + 5, model.port);
    statement.bindStringOrNull(start + 6, model.version);
    statement.bindLong(start + 7, model.useSsl ? 1L : 0L);
    statement.bindStringOrNull(start + 8, model.lastState);
    statement.bindLong(start + 9, model.lastStateUpdate);
  }
  
  @Override
  public final void bindToStatement(DatabaseStatement statement, Server model) {
    // uid takes placeholder 1 and the rest shift by one (start 1 gives 2 to 10), matching the ten
    // ? of getCompiledStatementQuery.
    statement.bindLong(1, model.uid);
    bindToInsertStatement(statement, model, 1);
  }
  
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Server model) {
    // Placeholders 1 to 10 are the SET values and 11 is the WHERE uid, so the row is found by its
    // current uid and keeps it.
    statement.bindLong(1, model.uid);
    statement.bindStringOrNull(2, model.id);
    statement.bindStringOrNull(3, model.user);
    statement.bindStringOrNull(4, model.name);
    statement.bindStringOrNull(5, model.address);
    statement.bindStringOrNull(6, model.port);
    statement.bindStringOrNull(7, model.version);
    statement.bindLong(8, model.useSsl ? 1L : 0L);
    statement.bindStringOrNull(9, model.lastState);
    statement.bindLong(10, model.lastStateUpdate);
    statement.bindLong(11, model.uid);
  }
  
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Server model) {
    // The single placeholder of getDeleteStatementQuery.
    statement.bindLong(1, model.uid);
  }
  
  @Override
  public final void loadFromCursor(FlowCursor cursor, Server model) {
    // Each getXOrDefault call falls back to a default when the column is absent or NULL; UseSsl is
    // read by index so a missing or NULL value becomes false.
    model.uid = cursor.getIntOrDefault("uid");
    model.id = cursor.getStringOrDefault("ServerId");
    model.user = cursor.getStringOrDefault("User");
    model.name = cursor.getStringOrDefault("Name");
    model.address = cursor.getStringOrDefault("Address");
    model.port = cursor.getStringOrDefault("Port");
    model.version = cursor.getStringOrDefault("Version");
    int index_UseSsl = cursor.getColumnIndex("UseSsl");
    if (index_UseSsl != -1 && !cursor.isNull(index_UseSsl)) {
      model.useSsl = cursor.getBoolean(index_UseSsl);
    } else {
      model.useSsl = false;
    } 
    model.lastState = cursor.getStringOrDefault("LastState");
    model.lastStateUpdate = cursor.getLongOrDefault("LastStateUpdate");
  }
  
  @Override
  public final boolean exists(Server model, DatabaseWrapper databaseWrapper) {
    // A uid of 0 or below means the model was never inserted, so this returns false without a
    // query; otherwise it counts rows matching the uid.
    return (model.uid > 0 && 
      SQLite.selectCountOf().from(Server.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper));
  }
  
  @Override
  public final OperatorGroup getPrimaryConditionClause(Server model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(uid.eq(model.uid));
    return clause;
  }
  
  @Override
  public final String getCreationQuery() {
    // ServerId is UNIQUE ON CONFLICT REPLACE, so a row with an already stored ServerId deletes the
    // old row instead of failing.
    return "CREATE TABLE IF NOT EXISTS `Servers`(`uid` INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ON CONFLICT REPLACE, `ServerId` TEXT UNIQUE ON CONFLICT REPLACE, `User` TEXT, `Name` TEXT, `Address` TEXT, `Port` TEXT, `Version` TEXT, `UseSsl` INTEGER, `LastState` TEXT, `LastStateUpdate` INTEGER)";
  }
  
  @Override
  public final String getInsertStatementQuery() {
    // No uid column here, so SQLite picks a new key for each insert.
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
  public final ModelSaver<Server> createSingleModelSaver() {
    // The saver reads and sets uid around inserts through getAutoIncrementingId and
    // updateAutoIncrement.
    return new AutoIncrementModelSaver<>();
  }
}
