/*
 * Room entity for the company table. Its id is supplied by the caller, and active is an Int flag.
 * The timestamp columns are plain strings that default to empty.
 */
package com.galletix.rainsales.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "company")
class Company() {

    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Int = 0

    @ColumnInfo(name = "company_name")
    var company_name: String = ""

    @ColumnInfo(name = "active")
    var active: Int = 0

    @ColumnInfo(name = "created_at")
    var created_at: String = ""

    @ColumnInfo(name = "updated_at")
    var updated_at: String = ""

    @ColumnInfo(name = "deleted_at")
    var deleted_at: String = ""
}
