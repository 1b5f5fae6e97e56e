/*
 * Solves a QUBO by posting it as JSON to an HTTP service at /api/tabu, with the iteration limit,
 * tabu tenure and timeout. It returns the best bit assignment, keyed by the caller's original
 * variables, together with its cost. Variables are renumbered 0, 1, 2… by index in first-seen
 * order, and indexToKeys holds the reverse mapping used to read the reply. The maps and count are
 * instance state reset at both ends of solve, so calls on one instance must not overlap.
 */
package com.garlevex.initium

import org.json.JSONObject

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class AutomatskiInitiumTabuSolver(val host: String, val port: Int, val maxIter: Int, val tabuTenure: Int, val timeout: Int) {

  private val keysToIndex = mutable.Map[String, Int]()
  private val indexToKeys = mutable.Map[Int, String]()
  private var count = 0

  def solve(quboDict: mutable.Map[List[Int], Double]): mutable.Map[String, Any] = {
    // Clearing first also discards numbering left over when an earlier call threw before its final
    // reset.
    keysToIndex.clear()
    indexToKeys.clear()
    count = 0

    val qubo = ArrayBuffer[List[Double]]()
    for ((key, value) <- quboDict) {
      val m = index(key(0))
      val n = index(key(1))
      // Each triple is [lower index, higher index, coefficient] as Doubles. For example, key (5,2)
      // with both new gives 5→0, 2→1 and [0.0, 1.0, v]. Keys (5,2) and (2,5) both become [0,1] and
      // are sent as two separate triples.
      qubo += List(math.min(m, n), math.max(m, n), value)
    }

    println("Executing Annealer With ...")
    println(indexToKeys.size + " Qubits and...")
    println(qubo.size + " clauses")

    val tstart = System.currentTimeMillis()

    val json = new JSONObject()
    json.put("max_iter", maxIter)
    json.put("tabu_tenure", tabuTenure)
    json.put("timeout", timeout)
    json.put("qubo", (for(y <- qubo) yield y.toArray[Any]).toArray)

    import java.io.BufferedReader
    import java.io.InputStreamReader
    import java.io.OutputStream
    import java.net.HttpURLConnection
    import java.net.URL

    val url:URL = new URL(s"http://$host:$port/api/tabu")
    val conn:HttpURLConnection = url.openConnection.asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setRequestProperty("Content-Type", "application/json; utf-8")
    conn.setRequestProperty("Accept", "application/json")
    conn.setDoOutput(true)
    val os:OutputStream = conn.getOutputStream
    try os.write(json.toString().getBytes("utf-8"))
    finally os.close()

    val response:StringBuilder = new StringBuilder

    val br:BufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream, "utf-8"))
    try {
      var responseLine:String = br.readLine()
      while (responseLine != null) {
        // Lines are trimmed and joined without separators, which JSON parsing accepts because
        // whitespace between tokens carries no meaning.
        response.append(responseLine.trim())
        responseLine = br.readLine()
      }
    } finally br.close()

    val tend = System.currentTimeMillis()
    println("Time Taken " + (tend - tstart) + " ms")

    val struct: JSONObject = new JSONObject(response.toString())
    if(struct.has("error")) {
      throw new RuntimeException(struct.getString("error"))
    }

    val bits = struct.getJSONObject("bits")
    val value = struct.getDouble("value")

    val answer = mutable.Map[String, Int]()

    val keys = bits.keys()
    while(keys.hasNext) {
      val key = keys.next()
      // toInt turns the index string back into the number assigned by index. An index never
      // assigned fails the indexToKeys lookup.
      val index = key.toInt
      val bit = bits.getInt(key)
      answer(indexToKeys(index)) = bit
    }

    keysToIndex.clear()
    indexToKeys.clear()
    count = 0

    // best_state maps each original key, as a string, to its bit, and best_cost is the value
    // reported by the service.
    mutable.Map(
      "best_state" -> answer,
      "best_cost" -> value
    )
  }

  // Maps a variable key to a dense index, assigning the next free one on first use
  private def index(key: Int): Int = {
    val strKey = key.toString
    if (keysToIndex.contains(strKey)) {
      keysToIndex(strKey)
    } else {
      keysToIndex(strKey) = count
      indexToKeys(count) = strKey
      count += 1
      count - 1
    }
  }
}
