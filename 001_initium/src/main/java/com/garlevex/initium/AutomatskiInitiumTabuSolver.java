/*
 * Solves a weighted pair problem by posting it to a remote tabu search endpoint and mapping the
 * reported bits back to the caller's keys. It follows the same flow as the annealing variant:
 * index() numbers keys densely into shared maps, and solve builds ordered index triples and sends
 * them with the iteration count, tabu tenure and timeout. It then decodes the best bits and cost
 * from the reply. Both maps and the counter are cleared at the start and end of solve.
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

public class AutomatskiInitiumTabuSolver {
    private String host;
    private int port;
    private int maxIter;
    private int tabuTenure;
    private int timeout;

    /**
     * Forward and reverse tables between key strings and dense indices, filled only by index().
     */
    private Map<String, Integer> keysToIndex;
    private Map<Integer, String> indexToKeys;
    /**
     * Count of distinct keys numbered so far; the next new key receives this value.
     */
    private int count;

    public AutomatskiInitiumTabuSolver(String host, int port, int maxIter, int tabuTenure, int timeout) {
        this.host = host;
        this.port = port;
        this.maxIter = maxIter;
        this.tabuTenure = tabuTenure;
        this.timeout = timeout;
        this.keysToIndex = new HashMap<>();
        this.indexToKeys = new HashMap<>();
        this.count = 0;
    }

    /**
     * Every key list needs at least two elements; extra elements are ignored. The returned map
     * carries best_state, with original keys as decimal strings, and best_cost.
     */
    public Map<String, Object> solve(Map<List<Integer>, Double> quboDict) throws IOException, JSONException {
            // Resets numbering so this call starts at index 0 even if a previous call failed
            // midway.
            keysToIndex.clear();
            indexToKeys.clear();
            count = 0;
            List<List<Object>> qubo = new ArrayList<>();
            for (Map.Entry<List<Integer>, Double> entry : quboDict.entrySet()) {
                // A key seen for the first time gets the next index. For entries met in the order
                // [9,4] then [4,7], the keys map as 9→0, 4→1 and 7→2, and the triples are [0,1,w]
                // and [1,2,w].
                int indexA = index(entry.getKey().get(0));
                int indexB = index(entry.getKey().get(1));
                // The service receives each pair with the smaller index first; the caller's
                // orientation of the pair is lost.
                int min = Math.min(indexA, indexB);
                int max = Math.max(indexA, indexB);
                double weight = entry.getValue();
                qubo.add(Arrays.asList(min, max, weight));
            }

            System.out.println("Executing Annealer With ...");
            System.out.println(indexToKeys.size() + " Qubits and...");
            System.out.println(qubo.size() + " clauses");

            long startTime = System.currentTimeMillis();

            JSONObject json = new JSONObject();
            json.put("max_iter", maxIter);
            json.put("tabu_tenure", tabuTenure);
            json.put("timeout", timeout);
            json.put("qubo", qubo);

            // Only the path differs from the annealing variant; the scheme is plain http.
            URL url = new URL("http://" + host + ":" + port + "/api/tabu");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = json.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            StringBuilder response = new StringBuilder();
            // The reply is read fully and trimmed line by line into one string before parsing.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }

            long endTime = System.currentTimeMillis();
            System.out.println("Time Taken " + (endTime - startTime) + " ms");

            JSONObject struct = new JSONObject(response.toString());
            // An error field in the reply becomes a RuntimeException carrying its text; the maps
            // then stay filled until the next solve.
            if (struct.has("error")) {
                throw new RuntimeException(struct.getString("error"));
            }

            JSONObject bits = struct.getJSONObject("bits");
            double value = struct.getDouble("value");

            Map<String, Object> answer = new HashMap<>();
            for (String k : bits.keySet()) {
                // Converts each index string back to its original key. For example, with the
                // numbering above, "2" becomes "7". A non-integer bit value would fail the cast.
                int kInt = Integer.parseInt(k);
                int v = (Integer) bits.get(k);
                answer.put(indexToKeys.get(kInt), v);
            }

            // Clears the numbering so later calls and index() start from empty maps.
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
        // The string form keys both maps, so equal ints always receive the same index within a
        // call.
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
