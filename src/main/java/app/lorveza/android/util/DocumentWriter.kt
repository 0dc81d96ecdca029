package app.lorveza.android.util

// What documentWriter() returns: saves data as a document the user picks.
interface DocumentWriter {
    fun write(name: String, mimeType: String, data: ByteArray)
}
