package com.jason.aismartcount.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.aismartcount.data.model.FormModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 表单数据仓库
 * 使用本地JSON文件存储表单数据
 */
class FormRepository(private val context: Context) {

    private val gson = Gson()
    /**
     * All forms share one JSON array file in app storage; each save or delete rewrites the whole
     * file.
     */
    private val formsFile = File(context.filesDir, "forms.json")

    /**
     * 加载所有表单
     */
    suspend fun loadAllForms(): List<FormModel> = withContext(Dispatchers.IO) {
        // A missing file means no forms have been saved yet.
        if (!formsFile.exists()) {
            return@withContext emptyList()
        }

        // A file that exists but can't be read throws: an empty list here would let a save or
        // delete rewrite it with none of its forms.
        val json = formsFile.readText()
        val type = object : TypeToken<List<FormModel>>() {}.type
        // Gson returns null for empty text, so an empty file also yields an empty list.
        gson.fromJson<List<FormModel>>(json, type) ?: emptyList()
    }

    /**
     * 根据ID加载表单
     */
    suspend fun loadForm(id: String): FormModel? = withContext(Dispatchers.IO) {
        val forms = try { loadAllForms() } catch (e: IOException) { emptyList() }
        forms.find { it.id == id }
    }

    /**
     * 保存表单
     */
    suspend fun saveForm(form: FormModel) = withContext(Dispatchers.IO) {
        val forms = loadAllForms().toMutableList()
        // The first form with the same id is replaced; otherwise the form is appended.
        val index = forms.indexOfFirst { it.id == form.id }

        if (index != -1) {
            // 更新现有表单
            forms[index] = form
        } else {
            // 添加新表单
            forms.add(form)
        }

        saveFormsToFile(forms)
    }

    /**
     * 删除表单
     */
    suspend fun deleteForm(id: String) = withContext(Dispatchers.IO) {
        val forms = loadAllForms().toMutableList()
        // Removes every form with this id; an unknown id rewrites the file unchanged.
        forms.removeAll { it.id == id }
        saveFormsToFile(forms)
    }

    /**
     * 保存表单列表到文件
     */
    private fun saveFormsToFile(forms: List<FormModel>) {
        try {
            val json = gson.toJson(forms)
            formsFile.writeText(json)
        } catch (e: IOException) {
            // Write failures are logged and passed on to the saveForm and deleteForm callers.
            e.printStackTrace()
            throw e
        }
    }
}
