/*
 * Callback interface for schema work: onCreate builds the tables, and onUpgrade moves them from
 * oldVersion to newVersion.
 */
package com.velsadex.slib.db;

/**
 * Creates and upgrades the tables of a database. The table methods of SDbQuery (createTable,
 * dropTable, ...) work only inside these calls.
 */
public interface SOnDbEventHandler {
    void onCreate(SDbQuery db);

    void onUpgrade(SDbQuery db, int oldVersion, int newVersion);
}
