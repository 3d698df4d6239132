/*
 * Configures the app database: setup names it "halooglasi" at version 2 with debug off, and
 * registeredModels supplies the Advert, Filter and Home tables for the base SQLModel. onUpgrade
 * returns false for every version pair.
 */
package com.dalmeria.halooglasi;

import android.content.Context;

import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.index.Home;
import com.dalmeria.halooglasi.search.filter.Filter;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

/**
 * Application database connector based on default SQLModel
 * class for database manipulation
 */
public class AppModel extends SQLModel {

	private static final long serialVersionUID = 1L;

	public AppModel(Context context) {
		super(context);
	}

	public AppModel(Context context, Record data) {

		super(context, data);
	}

	@Override
	protected void setup() {

		this.debug = false;
		this.db = "halooglasi";
		this.version = 2;
	}

	@Override
	protected SQLModel[] registeredModels() {

		// Builds fresh table models on each call, all sharing this model's context.
		SQLModel[] tables = { new Advert(context), new Filter(context), new Home(context) };

		return tables;
	}

	@Override
	protected boolean onUpgrade(int oldVersion, int newVersion) {
		return false;
	}
}
