/*
 * Reads and writes rows of the school table through SchoolDBOpenHelper, turning each row into a
 * School object. Each method gets its own database handle from the one helper, runs one statement,
 * and closes the cursor and the database before returning, so no connection stays open between
 * calls.
 */
package com.melnono.melnono_shop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnono.melnono_shop.db.SchoolDBOpenHelper;
import com.melnono.melnono_shop.domain.School;

import java.util.ArrayList;
import java.util.List;

public class SchoolDao {

	private SchoolDBOpenHelper helper;

	public SchoolDao(Context context){
		helper = new SchoolDBOpenHelper(context);
	}

	//添加数据
	public void add(String name, String initial, String address, String phone, String coordinate, String place) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Values are bound to the placeholders in this order, so each string is stored as given,
		// even if it holds quotes.
		db.execSQL("insert into school (name,initial,address,phone,coordinate,place) values (?,?,?,?,?,?)",
				new Object[]{name,initial,address,phone,coordinate,place});
		db.close();
	}

	//获取全部数据
	public List<School> findAll() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select name,initial,address,phone,coordinate,place from school",null);
		List<School> schools = new ArrayList<School>();
		// Indexes 0 to 5 follow the order of the select list above, not of the table, so a change
		// to that list needs matching changes here; an empty table returns an empty list.
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			String initial = cursor.getString(1);
			String address = cursor.getString(2);
			String phone = cursor.getString(3);
			String coordinate = cursor.getString(4);
			String place = cursor.getString(5);
			School school = new School();
			school.setName(name);
			school.setInitial(initial);
			school.setAddress(address);
			school.setPhone(phone);
			school.setCoordinate(coordinate);
			school.setPlace(place);
			schools.add(school);
		}
		cursor.close();
		db.close();
		return schools;
	}

	//查询地址
	public String findPlace(String school_name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select place from school where name=?", new String[] {school_name});
		// When several rows share the name, only the first row returned is used; when none match,
		// the method returns null.
		if (cursor.moveToNext()) {
			String place = cursor.getString(0);
			cursor.close();
			db.close();
			return place;
		}
		cursor.close();
		db.close();
		return null;
	}

	//删除所有数据
	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from school");
		db.close();
	}

	public int getTotalCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from school ",null);
		// The count comes from the cursor over all selected rows, so an empty table gives 0.
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

}
