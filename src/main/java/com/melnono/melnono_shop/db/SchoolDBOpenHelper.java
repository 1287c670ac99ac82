/*
 * Creates and opens the local SQLite file school.db with a single school table, whose columns are
 * the ones SchoolDao inserts and selects.
 */
package com.melnono.melnono_shop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SchoolDBOpenHelper extends SQLiteOpenHelper {

	//name: 学校名称    initial: 首字母      address：校区地址     phone：校区电话       coordinate：校区坐标      place：地址简写

	public SchoolDBOpenHelper(Context context) {
		// Version 1 is passed, so onCreate runs only when the file does not yet exist; onUpgrade
		// runs only if this number is raised later.
		super(context, "school.db", null, 1);
	}

	//创建 school 数据表
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table school " +
				"(id integer primary key autoincrement, " +
				"name vachar(10), " +
				"initial varchar(2), " +
				"address varchar(100), " +
				"phone varchar(100), " +
				"coordinate varchar(100), " +
				"place varchar(300))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
