/*
 * Builds a four-variable QUBO as a map from index pairs to coefficients, sends it to a remote
 * annealing solver whose host and port can be overridden by system properties, and prints the
 * returned best state.
 */
package com.garlevex.initium.examples

import com.garlevex.initium.AutomatskiInitiumSASolver

import scala.collection.mutable

object BasicQuboClient {
  /**
   * Keys are ordered two-element lists, so List(0, 1) and List(1, 0) are distinct entries, and
   * writing the same pair again replaces its coefficient.
   */
  private def createQuboEntry(qubo: mutable.Map[List[Int], Double], i: Int, j: Int, v: Double): Unit = {
    qubo.update(List(i, j), v)
  }

  def main(args: Array[String]): Unit = {
    val qubo: mutable.Map[List[Int], Double] = mutable.Map()
    createQuboEntry(qubo, 0, 0, 3.4)
    createQuboEntry(qubo, 1, 1, 4.5)
    createQuboEntry(qubo, 2, 2, 2.1)
    createQuboEntry(qubo, 3, 3, -2.4)
    // Off-diagonal pairs here are all written with the lower index first.
    createQuboEntry(qubo, 0, 1, 2.2)
    createQuboEntry(qubo, 0, 2, 3.4)
    createQuboEntry(qubo, 1, 2, 4.5)
    createQuboEntry(qubo, 0, 3, -2.0)
    createQuboEntry(qubo, 1, 3, 4.5678)
    createQuboEntry(qubo, 2, 3, -3.22)

    // Create a solver
    val solver = new AutomatskiInitiumSASolver(
      host = sys.props.getOrElse("solver.host", "203.0.113.10"),
      port = sys.props.getOrElse("solver.port", "80").toInt,
      maxIter = 1000,
      temp = 10.1,
      coolingRate = 0.01,
      numReads = 10,
      timeout = 3600
    )

    // Call the solve method
    val result = solver.solve(qubo)
    // Access the results
    println("Solution: " + result("best_state"))
  }
}
