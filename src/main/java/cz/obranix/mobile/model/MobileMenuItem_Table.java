/*
 * DBFlow adapter that stores MobileMenuItem objects in the MobileMenuItem SQLite table. It maps
 * id, name, icon, link and isNative to the MenuId, Name, Icon, Link and Native columns. MenuId is
 * the primary key and inserts use INSERT OR REPLACE, so saving an item whose id already exists
 * overwrites that row rather than failing. The bind methods fill the ? placeholders of the SQL
 * strings below in the same column order, and loadFromCursor reads rows back by column name, so
 * names, order and statements must change together.
 */
package cz.obranix.mobile.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.annotation.ConflictAction;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class MobileMenuItem_Table extends ModelAdapter<MobileMenuItem> {
    public static final Property<String> MenuId = new Property<>(MobileMenuItem.class, "MenuId");

    public static final Property<String> Name = new Property<>(MobileMenuItem.class, "Name");

    public static final Property<String> Icon = new Property<>(MobileMenuItem.class, "Icon");

    public static final Property<String> Link = new Property<>(MobileMenuItem.class, "Link");

    public static final Property<Boolean> Native = new Property<>(MobileMenuItem.class, "Native");

    /**
     * Same order as the table's columns and the insert placeholders.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[] {
            MenuId, Name, Icon, Link, Native};

    public MobileMenuItem_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<MobileMenuItem> getModelClass() {
        return MobileMenuItem.class;
    }

    @Override
    public final MobileMenuItem newInstance() {
        return new MobileMenuItem();
    }

    /**
     * REPLACE matches the INSERT OR REPLACE in getCompiledStatementQuery: a second insert with an
     * existing MenuId deletes the old row and writes the new one.
     */
    @Override
    public final ConflictAction getInsertOnConflictAction() {
        return ConflictAction.REPLACE;
    }

    /**
     * Names are quoted with backticks before matching, so both "Name" and "`Name`" resolve; any
     * other name throws IllegalArgumentException.
     */
    @Override
    public final Property getProperty(String columnName) {
        switch (QueryBuilder.quoteIfNeeded(columnName)) {
            case "`MenuId`": {
                return MenuId;
            }
            case "`Name`": {
                return Name;
            }
            case "`Icon`": {
                return Icon;
            }
            case "`Link`": {
                return Link;
            }
            case "`Native`": {
                return Native;
            }
            default: {
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Native is written as 1 or 0, the INTEGER form the creation query declares; null strings go
     * in as SQL NULL.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, MobileMenuItem model) {
        values.put("`MenuId`", model.id != null ? model.id : null);
        values.put("`Name`", model.name != null ? model.name : null);
        values.put("`Icon`", model.icon != null ? model.icon : null);
        values.put("`Link`", model.link != null ? model.link : null);
        values.put("`Native`", model.isNative ? 1 : 0);
    }

    /**
     * start shifts every index so the five values can follow other bound values in a larger
     * statement. With start 0 they fill placeholders 1 to 5 in MenuId, Name, Icon, Link, Native
     * order.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, MobileMenuItem model, int start) {
        statement.bindStringOrNull(start + 1, model.id != null ? model.id : null);
        statement.bindStringOrNull(start + 2, model.name != null ? model.name : null);
        statement.bindStringOrNull(start + 3, model.icon != null ? model.icon : null);
        statement.bindStringOrNull(start + 4, model.link != null ? model.link : null);
        statement.bindLong(start + 5, model.isNative ? 1L : 0L);
    }

    /**
     * Indexes 1 to 5 fill the SET list and 6 fills the WHERE key, both with the current id, so an
     * update only reaches the row already stored under that id.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, MobileMenuItem model) {
        statement.bindStringOrNull(1, model.id != null ? model.id : null);
        statement.bindStringOrNull(2, model.name != null ? model.name : null);
        statement.bindStringOrNull(3, model.icon != null ? model.icon : null);
        statement.bindStringOrNull(4, model.link != null ? model.link : null);
        statement.bindLong(5, model.isNative ? 1L : 0L);
        statement.bindStringOrNull(6, model.id != null ? model.id : null);
    }

    /**
     * Binds the key for the single placeholder of getDeleteStatementQuery.
     */
    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, MobileMenuItem model) {
        statement.bindStringOrNull(1, model.id != null ? model.id : null);
    }

    /**
     * Missing or NULL string columns come back as the getStringOrDefault default; a missing or
     * NULL Native column gives false instead of an error.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, MobileMenuItem model) {
        model.id = cursor.getStringOrDefault("MenuId");
        model.name = cursor.getStringOrDefault("Name");
        model.icon = cursor.getStringOrDefault("Icon");
        model.link = cursor.getStringOrDefault("Link");
        int index_isNative = cursor.getColumnIndex("Native");
        if (index_isNative != -1 && !cursor.isNull(index_isNative)) {
            model.isNative = cursor.getBoolean(index_isNative);
        } else {
            model.isNative = false;
        }
    }

    /**
     * Counts rows whose MenuId equals the model's id and reports whether there is at least one.
     */
    @Override
    public final boolean exists(MobileMenuItem model, DatabaseWrapper wrapper) {
        return SQLite.selectCountOf().from(MobileMenuItem.class).where(getPrimaryConditionClause(model)).hasData(
                wrapper);
    }

    /**
     * The clause holds only MenuId, the sole primary key column, and exists reuses it.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(MobileMenuItem model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(MenuId.eq(model.id));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT OR REPLACE INTO `MobileMenuItem`(`MenuId`,`Name`,`Icon`,`Link`,`Native`) VALUES (?,?,?,?,?)";
    }

    /**
     * IF NOT EXISTS lets this run again without failing when the table is already there; Native is
     * INTEGER because SQLite has no boolean type.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `MobileMenuItem`(`MenuId` TEXT, `Name` TEXT, `Icon` TEXT, `Link` TEXT, `Native` INTEGER, PRIMARY KEY(`MenuId`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `MobileMenuItem` WHERE `MenuId`=?";
    }

    @Override
    public final String getTableName() {
        return "`MobileMenuItem`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `MobileMenuItem` SET `MenuId`=?,`Name`=?,`Icon`=?,`Link`=?,`Native`=? WHERE `MenuId`=?";
    }
}
