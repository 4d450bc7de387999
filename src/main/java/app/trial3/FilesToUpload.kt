/*
 * Pairs an id with a filename and gives them value equality: two instances are equal only when
 * both strings match, and hashCode combines those same two strings.
 */
package app.trial3

class FilesToUpload (
    val id:String,
    val filename:String,
){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilesToUpload) return false

        if (id != other.id) return false
        if (filename != other.filename) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + filename.hashCode()
        return result
    }

    override fun toString(): String {
        return "GetFilesToUpload(id=$id, filename=$filename)"
    }


}
