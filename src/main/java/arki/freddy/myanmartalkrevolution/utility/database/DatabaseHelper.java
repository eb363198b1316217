/*
 * Holds the app's SQLite tables of users, contacts and messages, plus table-agnostic helpers that
 * build INSERT, UPDATE, DELETE and SELECT text from parallel column and value arrays. Values are
 * single-quoted with inner quotes doubled, and null becomes NULL or IS NULL; table names, column
 * names and free where fragments are appended as given. Every statement runs under one
 * process-wide lock, opening and closing the database per call. Writes return 0 on success and 1
 * on SQLException, insertRow returns the new row's first column, and queries return a String
 * matrix or null.
 */
package arki.freddy.myanmartalkrevolution.utility.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each older
	 * version needs a case there.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Static so all instances serialize on it; it must be reentrant because getWritableDatabase,
	 * called while it is held, can run onOpen, which locks it again on the same thread.
	 */
	private static final Lock databaseLock = new ReentrantLock();
	
	public DatabaseHelper(Context context){
		super(context, context.getPackageName(), null, DATABASE_VERSION);
	}
	
	/**
	 * Keeps a value one SQL literal, e.g. it's becomes it''s.
	 */
	private String escapeQuotes(String input) {
		return input.replace("'", "''");
	}
    
    /**
     * where must carry its own WHERE keyword, as "WHERE id = '3'"; null or empty deletes every
     * row. The database is closed on both paths before the lock is released.
     */
    public int deleteRows(String table, String where)
    {
        StringBuilder sql = new StringBuilder("DELETE FROM ");
        sql.append(table);
        
        if(where != null && where.length() > 0)
        	sql.append(" ").append(where);

        databaseLock.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.execSQL(sql.toString());
            } catch (SQLException e) {
            	db.close();
                Log.e("SQLException", e.toString());
                return 1;
            }
            db.close();
        }
        finally {
            databaseLock.unlock();
        }
        return 0;
    }
    
    public int deleteWhereEquals(String table, String column, String value) {
    	// A null column means no condition, so every row is deleted.
    	return deleteWhereColumns(table, column == null ? null : new String [] { column }, new String [] { value });
    }
    
    public int updateRowWhere(String table, String set_column, String set_value, String where_column, String where_value) {
    	// A null where_column updates every row.
    	return updateWhereColumns(table, new String [] { set_column }, new String[] { set_value },
    			where_column == null ? null : new String [] { where_column }, new String[] { where_value });
    }
    
    public int updateRowWhereColumns(String table, String set_column, String set_value, String[] where_columns, String[] where_values) {
    	return updateWhereColumns(table, new String [] { set_column }, new String[] { set_value }, where_columns, where_values);
    }
    
    /**
     * values must be at least as long as columns. Columns {"name", "read"} with values {"it's",
     * null} and "WHERE id = '5'" run UPDATE t SET name = 'it''s', read = NULL WHERE id = '5'. An
     * empty columns array leaves a bare SET, which fails and returns 1.
     */
    public int updateRows(String table, String[] columns, String[] values, String where) {
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(table).append(" SET ");

        for (int count = 0; count < columns.length; ++count) {
            if (count > 0) {
                sql.append(", ");
            }
            
            sql.append(columns[count]).append(" = ");
            if (values[count] == null) {
            	sql.append("NULL");
            } else {
            	sql.append("'").append(escapeQuotes(values[count])).append("'");
            }
        }
        if(where != null && where.length() > 0) {
        	sql.append(" ").append(where);
        }

        databaseLock.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.execSQL(sql.toString());
            } catch (SQLException e) {
            	db.close();
                Log.e("SQLException", e.toString());
                return 1;
            }
            db.close();
        }
        finally {
            databaseLock.unlock();
        }
        return 0;
    }
    
    public int updateWhereClause(String table, String[] columns, String[] values, String where_column, String where_value) {
    	return updateWhereColumns(table, columns, values, where_column == null ? null : new String [] { where_column }, new String [] { where_value });
    }
    
    /**
     * Conditions are joined with AND; a null value becomes IS NULL because = NULL never matches in
     * SQL. Null or empty where_columns adds no WHERE, so all rows are updated.
     */
    public int updateWhereColumns(String table, String[] columns, String[] values, String[] where_columns, String[] where_values) {
    	StringBuilder where = new StringBuilder();
    	if(where_columns != null) {
	    	for(int i = 0; i < where_columns.length; ++i) {
	    		if(i > 0) {
	    			where.append(" AND ");
	    		}
	    		where.append(where_columns[i]);
	    		if(where_values[i] == null) {
	    			where.append(" IS NULL");
	    		}
	    		else {
	    			where.append(" = ");
	    			where.append("'").append(escapeQuotes(where_values[i])).append("'");
	    		}
	    	}
    	}
    	return updateRows(table, columns, values, where.length() == 0 ? null : "WHERE " + where.toString());
    }
    
    /**
     * With columns null the values fill the table's columns in order; every value is sent as a
     * quoted text literal.
     */
    public String insertRow(String table, String[] columns, String[] values)
    {
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(table);
        
        if(columns != null) {
	        for (int count = 0; count < columns.length; ++count) {
	            if (count == 0) {
	                sql.append("(");
	            }
	            else {
	                sql.append(",");
	            }
	            sql.append(columns[count]);
	        }
	        sql.append(")");
        }

        for (int count = 0; count < values.length; ++count) {
            if (count == 0) {
                sql.append(" VALUES (");
            } else {
                sql.append(", ");
            }
            if (values[count] == null) {
            	sql.append("NULL");
            } else {
            	sql.append("'").append(escapeQuotes(values[count])).append("'");
            }
        }
        sql.append(")");

        databaseLock.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.execSQL(sql.toString());
            } catch (SQLException e) {
            	db.close();
                Log.e("SQLException", e.toString());
            	return null;
            }
            db.close();
        }
        finally {
            databaseLock.unlock();
        }
        
        // Reads the new row back by matching every inserted value and takes column 0 of the last
        // match, which is id for the tables built in onCreate. For example, contacts with
        // {"user_id", "account"} and {"1", "x"} is read through SELECT * FROM contacts WHERE
        // user_id = '1' AND account = 'x'. With columns null there is no filter and the table's
        // last row is used.
        String[][] queryResult = queryWhere(table, columns, values);
        if (queryResult == null) {
        	return null;
        }
        else {
        	return queryResult[queryResult.length - 1][0];
        }
    }
    
    public String[][] queryAll(String table) {
    	// An empty where selects every row.
    	return queryRows(table, null, "");
    }
    
    /**
     * where must include WHERE. Returns null, not an empty array, when nothing matches; each cell
     * is read with getString, so numbers come back as strings and SQL NULL as null. SQL errors
     * from rawQuery propagate rather than becoming a return code.
     */
    public String[][] queryRows(String table, String[] columns, String where) {
    	//Create the query statement
    	StringBuilder sql = new StringBuilder("SELECT ");
    	if(columns == null) {
    		sql.append("*");
    	}
    	else {
	    	for(int i = 0; i < columns.length; ++i) {
	    		if(i > 0) {
	    			sql.append(",");
	    		}
	    		sql.append(columns[i]);
	    	}
    	}
    	sql.append(" FROM ").append(table);
    	if(where != null && where.length() > 0)
        	sql.append(" ").append(where);
    	
    	String[][] queryResult = null;
    	
    	databaseLock.lock();
    	try {
	    	//Set up the database
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery(sql.toString(), null);
	    	
	    	if(cursor.getCount() > 0) {
		    	//Get the number of rows and columns in the result set
		    	int[] queryResultDimensions = new int[2];
		    	queryResultDimensions[0] = cursor.getCount();
		    	queryResultDimensions[1] = cursor.getColumnCount();
		    	queryResult = (String[][]) Array.newInstance(String.class, queryResultDimensions);
		    	
		    	cursor.moveToFirst();
		    	//Convert the Cursor to a String 2D array
		    	for(int i = 0; i < queryResult.length; i++) {
		    		for(int j = 0; j < queryResult[0].length; j++) {
		    			queryResult[i][j] = cursor.getString(j);
		    		}
		    		cursor.moveToNext();
		    	}
	    	}
	    	cursor.close();
	    	db.close();
    	}
    	finally {
    		databaseLock.unlock();
    	}
    	
        //Return the resulting Strings
        return queryResult;
    }
    
    /**
     * where here is a bare condition without WHERE, ANDed after the column tests, e.g.
     * {"user_id"}, {"1"} and "read = 0" give WHERE user_id = '1' AND read = 0.
     */
    public String[][] queryWhereColumns(String table, String[] columns, String[] where_columns, String[] where_value, String where) {
    	StringBuilder where_statement = new StringBuilder();
    	if(where_columns != null) {
	    	for(int i = 0; i < where_columns.length; ++i) {
	    		if(i > 0) {
	    			where_statement.append(" AND ");
	    		}
	    		where_statement.append(where_columns[i]);
	    		if(where_value[i] == null) {
	    			where_statement.append(" IS NULL");
	    		} else {
	    			where_statement.append(" = ");
	    			where_statement.append("'").append(escapeQuotes(where_value[i])).append("'");
	    		}
	    	}
    	}
    	
    	if(where != null && where.length() > 0) {
    		if(where_statement.length() > 0) {
    			where_statement.append(" AND ");
    		}
    		where_statement.append(where);
    	}
    	return queryRows(table, columns, where_statement.length() == 0 ? null : "WHERE " + where_statement.toString());
    }

    public String[][] queryWhere(String table, String[] where_columns, String[] where_values) {
    	return queryWhereColumns(table, null, where_columns, where_values, null);
    }
    
    /**
     * No condition, so set_column changes in every row.
     */
    public int updateRow(String table, String set_column, String set_value)
    { 
        return updateRows(table, new String [] { set_column }, new String[] { set_value }, null);
    }
    
    public int deleteWhereColumns(String table, String[] columns, String[] values) {
    	StringBuilder where = new StringBuilder();
    	if(columns != null) {
	    	for(int i = 0; i < columns.length; ++i) {
	    		if(i > 0) {
	    			where.append(" AND ");
	    		}
	    		where.append(columns[i]);
	    		if(values[i] == null) {
	    			where.append(" IS NULL");
	    		} else {
	    			where.append(" = ");
	    			where.append("'").append(escapeQuotes(values[i])).append("'");
	    		}
	    	}
    	}
    	// Null or empty columns give no WHERE and delete every row.
    	return deleteRows(table, where.length() == 0 ? null : "WHERE " + where.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {             
    	// Cleared before each statement so the CREATE TABLE texts do not run together.
    	StringBuilder sql = new StringBuilder();
    
    	sql.delete(0, sql.length());
    	// Already includes service, the column onUpgrade adds, so new and upgraded databases end
    	// with the same user table.
    	sql.append("CREATE TABLE ").append("user").append(" ( ").append("id").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
    	.append("account").append(" TEXT NOT NULL, ").append("password").append(" TEXT NOT NULL, ")
    	.append("presence_mode").append(" INTEGER NOT NULL DEFAULT 0, ").append("presence_status").append(" TEXT, ")
    	.append("service").append(" INTEGER NOT NULL DEFAULT 0 );");
    	db.execSQL(sql.toString());
    	    	
    	sql.delete(0, sql.length());
    	// Contacts and messages rows vanish with their user, and messages with their contact, only
    	// because onOpen turns on foreign keys.
    	sql.append("CREATE TABLE ").append("contacts").append(" ( ").append("id").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
    	.append("user_id").append(" INTEGER NOT NULL, ").append("account").append(" TEXT NOT NULL, ")
    	.append("name").append(" TEXT, ").append("presence_status").append(" TEXT, ").append("custom_name").append(" TEXT, ")
    	.append("exist").append(" INTEGER NOT NULL DEFAULT 1, ").append("FOREIGN KEY ( ").append("user_id").append(" ) REFERENCES ")
    	.append("user").append("(").append("id").append(") ON DELETE CASCADE );");
    	db.execSQL(sql.toString());
    	
    	sql.delete(0, sql.length());
    	sql.append("CREATE TABLE ").append("messages").append(" ( ").append("id").append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
    	.append("user_id").append(" INTEGER NOT NULL, ").append("contact_id").append(" INTEGER NOT NULL, ")
    	.append("date").append(" INTEGER NOT NULL, ").append("time").append(" TEXT NOT NULL, ")
	   	.append("body").append(" TEXT, ").append("read").append(" INTEGER NOT NULL DEFAULT 0, ")
	   	.append("FOREIGN KEY ( ").append("user_id").append(" ) REFERENCES ").append("user").append("(").append("id").append(" ) ON DELETE CASCADE, ")
	   	.append("FOREIGN KEY ( ").append("contact_id").append(" ) REFERENCES ").append("contacts").append("(").append("id").append(" ) ON DELETE CASCADE );");
    	db.execSQL(sql.toString());
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        databaseLock.lock();
        try {
	        if (!db.isReadOnly()) {
	            // Enable foreign key constraints
	            db.execSQL("PRAGMA foreign_keys=ON;");
	        }
        }
        finally {
            databaseLock.unlock();
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
    {
    	if(newV > oldV)
    	{
    		db.beginTransaction();
    		
	    	switch(oldV)
	    	{
	    		// Versions 1 and 2 both lack service and share this case; DEFAULT 0 is required
	    		// because SQLite cannot add a NOT NULL column without a non-null default.
	    		case 1:
	    		case 2:
	    		{
	    			StringBuilder sql = new StringBuilder();
	        		sql.append("ALTER TABLE ").append("user").append(" ADD COLUMN ").append("service").append(" INTEGER NOT NULL DEFAULT 0");
	        		db.execSQL(sql.toString());
	    			break;
	    		}
	    		default:
	    			break;
	    	}
	    	
	    	// Without this, endTransaction rolls the ALTER back.
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
    	}
    }
  
}
