/*
 * Stores a set of unit names under one string-set key in a Preferences DataStore and reads them
 * back as an alphabetically sorted list. Reads go through unitNamesFlow, and getUnitNames takes a
 * single snapshot from it. Each write runs inside edit, which reads the stored set and replaces
 * it. The index-based delete resolves indices against the sorted snapshot first, then removes
 * those names.
 */
package com.jason.aismartcount.data.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.unitNameDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "unit_name_preferences"
)

/**
 * 预设单位名称管理器
 */
class UnitNameManager(private val context: Context) {

    companion object {
        private val UNIT_NAMES_KEY = stringSetPreferencesKey("unit_names")

        @Volatile
        private var INSTANCE: UnitNameManager? = null

        fun getInstance(context: Context): UnitNameManager {
            return INSTANCE ?: synchronized(this) {
                // Holding the application context keeps the shared instance from retaining a
                // shorter-lived context; the second null check inside the lock stops two threads
                // from each creating one.
                INSTANCE ?: UnitNameManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * 获取所有预设单位名称
     */
    val unitNamesFlow: Flow<List<String>> = context.unitNameDataStore.data
        .map { preferences ->
            preferences[UNIT_NAMES_KEY]?.toList()?.sorted() ?: emptyList()
        }

    /**
     * 获取单位名称列表（一次性）
     */
    suspend fun getUnitNames(): List<String> {
        return unitNamesFlow.first()
    }

    /**
     * 添加单位名称
     */
    suspend fun addUnitName(unitName: String) {
        val trimmedName = unitName.trim()
        // Names that are empty or only whitespace are dropped, and "  kg " is stored as "kg".
        if (trimmedName.isEmpty()) return

        context.unitNameDataStore.edit { preferences ->
            val currentNames = preferences[UNIT_NAMES_KEY] ?: emptySet()
            // Adding a name already in the set leaves it unchanged, so duplicates collapse.
            preferences[UNIT_NAMES_KEY] = currentNames + trimmedName
        }
    }

    /**
     * 删除单位名称
     */
    suspend fun deleteUnitName(unitName: String) {
        context.unitNameDataStore.edit { preferences ->
            val currentNames = preferences[UNIT_NAMES_KEY] ?: emptySet()
            // The argument is not trimmed, so it must match the stored text exactly; an absent
            // name changes nothing.
            preferences[UNIT_NAMES_KEY] = currentNames - unitName
        }
    }

    /**
     * 批量删除单位名称（根据索引）
     */
    suspend fun deleteUnitNames(indices: Set<Int>) {
        val allNames = getUnitNames()
        // Indices are positions in the sorted list, so for ["box","kg","pcs"] the set {0,2}
        // deletes "box" and "pcs"; out-of-range indices match nothing.
        val namesToDelete = allNames.filterIndexed { index, _ -> index in indices }.toSet()
        context.unitNameDataStore.edit { preferences ->
            // Removed from the stored set, so names added or deleted meanwhile keep their change.
            preferences[UNIT_NAMES_KEY] = (preferences[UNIT_NAMES_KEY] ?: emptySet()) - namesToDelete
        }
    }

    /**
     * 清空所有单位名称
     */
    suspend fun clearAll() {
        // With the key gone, unitNamesFlow emits an empty list.
        context.unitNameDataStore.edit { preferences ->
            preferences.remove(UNIT_NAMES_KEY)
        }
    }
}
