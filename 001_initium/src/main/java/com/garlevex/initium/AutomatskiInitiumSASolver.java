/*
 * Sends a weighted pair problem to a remote annealing service over HTTP and returns the best
 * assignment it reports. solve first renumbers the caller's integer variable keys into dense
 * indices through index(), which fills the two key maps and the counter. It then posts the pairs
 * and the temperature, cooling-rate, read-count, iteration and timeout settings as JSON. The
 * reply's bits are translated back through indexToKeys. The maps are reset at the start and end of
 * every solve, so the numbering only lives for one call.
 */
package com.garlevex.initium;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomatskiInitiumSASolver {
    private String host;
    private int port;
    private int maxIter;
    private double temp;
    private double coolingRate;
    private int numReads;
    private int timeout;

    /**
     * Inverse maps between a variable key in decimal string form and its dense index; they always
     * hold the same pairs.
     */
    private Map<String, Integer> keysToIndex;
    private Map<Integer, String> indexToKeys;
    /**
     * Next free index, which equals the number of distinct keys seen so far in the current solve.
     */
    private int count;

    public AutomatskiInitiumSASolver(String host, int port, int maxIter, double temp, double coolingRate, int numReads, int timeout) {
        this.host = host;
        this.port = port;
        this.maxIter = maxIter;
        this.temp = temp;
        this.coolingRate = coolingRate;
        this.numReads = numReads;
        this.timeout = timeout;
        this.keysToIndex = new HashMap<>();
        this.indexToKeys = new HashMap<>();
        this.count = 0;
    }

    /**
     * Each quboDict key must be a list with at least two elements, or get(1) throws; only the
     * first two are read. The result holds best_state, which maps key strings to integer bit
     * values, and best_cost.
     */
    public Map<String, Object> solve(Map<List<Integer>, Double> quboDict) throws IOException, JSONException {
            // Clears leftovers, including those from an earlier call that threw before the reset
            // at the end.
            keysToIndex.clear();
            indexToKeys.clear();
            count = 0;
            List<List<Object>> qubo = new ArrayList<>();
            for (Map.Entry<List<Integer>, Double> entry : quboDict.entrySet()) {
                // Indices follow quboDict's iteration order, so for {[5,2]:1.5} key 5 becomes 0,
                // key 2 becomes 1, and the triple sent is [0,1,1.5]. A diagonal entry [3,3] yields
                // [i,i,w].
                int firstIndex = index(entry.getKey().get(0));
                int secondIndex = index(entry.getKey().get(1));
                // Putting the smaller index first makes [2,5] and [5,2] map to the same pair; if
                // both are present, both are sent as separate triples.
                int min = Math.min(firstIndex, secondIndex);
                int max = Math.max(firstIndex, secondIndex);
                double weight = entry.getValue();
                qubo.add(Arrays.asList(min, max, weight));
            }

            System.out.println("Executing Annealer With ...");
            System.out.println(indexToKeys.size() + " Qubits");
            System.out.println(qubo.size() + " clauses");

            long startTime = System.currentTimeMillis();

            JSONObject json = new JSONObject();
            json.put("max_iter", maxIter);
            json.put("temp", temp);
            json.put("num_reads", numReads);
            json.put("cooling_rate", coolingRate);
            json.put("timeout", timeout);
            json.put("qubo", qubo);

            URL url = new URL("http://" + host + ":" + port + "/api/sa");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            try (OutputStream os = connection.getOutputStream()) {
                // The body is encoded in UTF-8 to match the declared content type.
                byte[] input = json.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Each line is trimmed and the lines are joined with no separator, which is
                    // enough for JSON whose line breaks fall between tokens.
                    response.append(responseLine.trim());
                }
            }

            long endTime = System.currentTimeMillis();
            System.out.println("Time Taken " + (endTime - startTime) + " ms");

            JSONObject struct = new JSONObject(response.toString());
            // When the service reports an error, a RuntimeException is thrown before the maps are
            // reset, so they keep this call's numbering until the next solve clears them.
            if (struct.has("error")) {
                throw new RuntimeException(struct.getString("error"));
            }

            JSONObject bits = struct.getJSONObject("bits");
            double value = struct.getDouble("value");

            Map<String, Object> answer = new HashMap<>();
            for (String k : bits.keySet()) {
                // Keys in bits are dense indices as strings. In the example above, "1" maps back
                // to key "2". Each value must be a JSON integer for the Integer cast to succeed.
                int kInt = Integer.parseInt(k);
                int v = (Integer) bits.get(k);
                answer.put(indexToKeys.get(kInt), v);
            }

            keysToIndex.clear();
            indexToKeys.clear();
            count = 0;

            Map<String, Object> result = new HashMap<>();
            result.put("best_state", answer);
            result.put("best_cost", value);

            return result;
    }

    // Assigns consecutive indices to variable keys in order of first appearance.
    private int index(int key) {
        // Keys are compared by their string form, which is also the form returned in best_state.
        String keyStr = String.valueOf(key);
        if (keysToIndex.containsKey(keyStr)) {
            return keysToIndex.get(keyStr);
        }
        keysToIndex.put(keyStr, count);
        indexToKeys.put(count, keyStr);
        count++;
        return count - 1;
    }
}
