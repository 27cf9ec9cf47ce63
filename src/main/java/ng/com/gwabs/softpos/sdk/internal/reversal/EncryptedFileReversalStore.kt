/*
 * Keeps pending reversals keyed by requestId in an encrypted file, reading and rewriting the whole
 * set on every operation. Each public method takes the lock, decrypts through EncryptedBlobFile
 * and parses the JSON into a map. Methods that change the store then edit the map and write it
 * back, so there is no cache and the file is the only state. Writes always use format version 2,
 * while reads accept versions 1 and 2.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

import java.io.File
import javax.crypto.SecretKey
import ng.com.gwabs.softpos.sdk.internal.store.EncryptedBlobFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * [ReversalStore] persisted to a single encrypted file as one in-memory map
 * serialised to one JSON blob. A readable-but-unparseable blob is deleted, which
 * empties the store; [takeUnreadableFlag] reports an unreadable store. A lock
 * serialises access to the file.
 */
internal class EncryptedFileReversalStore(
    file: File,
    key: () -> SecretKey,
    purpose: String = PURPOSE,
) : ReversalStore {

    companion object {
        /**
         * Default purpose for EncryptedBlobFile; purposeFor appends an environment tag, so tag
         * "test" gives "gwabs.softpos.reversal-store.v1.test".
         */
        const val PURPOSE = "gwabs.softpos.reversal-store.v1"
        fun purposeFor(environmentTag: String) = "$PURPOSE.$environmentTag"
    }

    private val blob = EncryptedBlobFile(file, key, purpose)
    private val lock = Any()

    /**
     * Entries come back oldest first by enqueuedAtMs, whatever their order in the file.
     */
    override fun all(): List<PendingReversal> = synchronized(lock) { read().values.sortedBy { it.enqueuedAtMs } }

    override fun get(requestId: String): PendingReversal? = synchronized(lock) { read()[requestId] }

    /**
     * Putting an existing requestId replaces that entry, so requestId deduplicates.
     */
    override fun put(entry: PendingReversal) = synchronized(lock) {
        val current = read()
        current[entry.requestId] = entry
        write(current)
    }

    /**
     * The file is rewritten only when something was removed; an unknown id returns false without
     * touching it.
     */
    override fun remove(requestId: String): Boolean = synchronized(lock) {
        val current = read()
        val removed = current.remove(requestId) != null
        if (removed) write(current)
        removed
    }

    /**
     * Delegated straight to the blob file without taking the lock.
     */
    override fun takeUnreadableFlag(): Boolean = blob.takeUnreadableFlag()

    private fun read(): MutableMap<String, PendingReversal> {
        // When the blob yields no bytes, the store reads as empty.
        val plain = blob.read() ?: return mutableMapOf()
        return try {
            parse(plain.toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            blob.delete() // readable but unparseable: empty the store
            mutableMapOf()
        }
    }

    private fun write(map: Map<String, PendingReversal>) {
        // Removing the last entry deletes the file instead of writing an empty list.
        if (map.isEmpty()) {
            blob.delete()
        } else {
            blob.write(serialise(map.values).toByteArray(Charsets.UTF_8))
        }
    }

    private fun serialise(entries: Collection<PendingReversal>): String {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(
                JSONObject()
                    .put("requestId", e.requestId)
                    .put("reference", e.reference)
                    .put("enqueuedAtMs", e.enqueuedAtMs)
                    .put("attempts", e.attempts)
                    .put("nextAttemptAtMs", e.nextAttemptAtMs)
                    .put("lastStatus", e.lastStatus ?: JSONObject.NULL)
                    .put("approvedAttempts", e.approvedAttempts)
                    .put("resolution", e.resolution ?: JSONObject.NULL)
                    .put("terminalId", e.terminalId ?: JSONObject.NULL),
            )
        }
        // Produces {"v":2,"entries":[{...},...]}, with null optional fields written as JSON null.
        return JSONObject()
            .put("v", 2)
            .put("entries", arr)
            .toString()
    }

    private fun parse(text: String): MutableMap<String, PendingReversal> {
        val root = JSONObject(text)
        val v = root.getInt("v")
        // Any other version is treated like corrupt data, so read deletes the file.
        if (v != 1 && v != 2) throw JSONException("unknown store version")
        val arr = root.getJSONArray("entries")
        val map = mutableMapOf<String, PendingReversal>()
        // A missing required key also throws JSONException, so one bad entry empties the whole
        // store.
        for (i in 0 until arr.length()) {
            // Older records may lack approvedAttempts or terminalId; both fall back to defaults.
            val o = arr.getJSONObject(i)
            val e = PendingReversal(
                requestId = o.getString("requestId"),
                reference = o.getString("reference"),
                enqueuedAtMs = o.getLong("enqueuedAtMs"),
                attempts = o.getInt("attempts"),
                nextAttemptAtMs = o.getLong("nextAttemptAtMs"),
                lastStatus = if (o.isNull("lastStatus")) null else o.getString("lastStatus"),
                approvedAttempts = o.optInt("approvedAttempts", 0),
                resolution = if (o.isNull("resolution")) null else o.getString("resolution"),
                terminalId = if (o.has("terminalId") && !o.isNull("terminalId")) o.getString("terminalId") else null,
            )
            // If a requestId appears twice in the file, the later entry wins.
            map[e.requestId] = e
        }
        return map
    }
}
