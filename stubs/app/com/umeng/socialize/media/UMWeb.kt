// Stand-in for Umeng's share SDK, which no registry serves: a link to share with its card texts.
package com.umeng.socialize.media

class UMWeb(val url: String) {
    var title: String = ""
        private set
    var description: String = ""
        private set
    var thumb: UMImage? = null
        private set

    fun setTitle(title: String) { this.title = title }
    fun setDescription(description: String) { this.description = description }
    fun setThumb(thumb: UMImage) { this.thumb = thumb }
}
