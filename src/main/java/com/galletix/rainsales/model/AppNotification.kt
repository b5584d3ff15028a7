/*
 * Room entity for one row of app_notification. The caller supplies id, since it is not generated.
 * is_read is stored as an Int column rather than a Boolean.
 */
package com.galletix.rainsales.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "app_notification")
class AppNotification{
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Int = 0

    @ColumnInfo(name = "title")
    var title: String = ""

    @ColumnInfo(name = "description")
    var description: String = ""

    @ColumnInfo(name = "type")
    var type: Int = 0

    @ColumnInfo(name = "is_read")
    var is_read: Int = 0

    @ColumnInfo(name = "created_at")
    var created_at: String = ""
}
