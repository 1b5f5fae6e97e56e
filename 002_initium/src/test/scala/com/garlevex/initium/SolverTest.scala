/*
 * Tests run both Automatski solvers and the BasicQuboClient example against a local stub QUBO
 * solver server. They check that results come back keyed by the caller's own variable indices.
 * Each test reaches the server through its reported port, and the server is stopped after every
 * test.
 */
package com.garlevex.initium

import java.io.ByteArrayOutputStream

import com.garlevex.initium.examples.BasicQuboClient
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterEach, Test}
import stub.QuboSolverServer

import scala.collection.mutable

class SolverTest {
  /**
   * Port 0 lets the stub bind any free port, so tests read the real one back through
   * server.port().
   */
  private val server = new QuboSolverServer(0)

  @AfterEach
  def stop(): Unit = server.stop()

  // Optimum x7 = x3 = 1, x9 = 0 with energy -4; the two rows on (3, 9) must both count.
  private def qubo = mutable.Map(List(7, 7) -> 1.0, List(3, 3) -> -2.0, List(9, 9) -> -2.0,
    List(7, 3) -> -3.0, List(3, 9) -> 1.5, List(9, 3) -> 1.5)

  /**
   * best_state must map each variable index, as a string, to 0 or 1, and the cost is compared
   * within 1e-9.
   */
  private def assertOptimum(result: mutable.Map[String, Any]): Unit = {
    assertEquals(mutable.Map("7" -> 1, "3" -> 1, "9" -> 0), result("best_state"))
    assertEquals(-4.0, result("best_cost").asInstanceOf[Double], 1e-9)
  }

  @Test
  def saSolverMapsOptimumBackToCallerKeys(): Unit =
    assertOptimum(new AutomatskiInitiumSASolver("127.0.0.1", server.port(), 200, 5.0, 0.05, 5, 60).solve(qubo))

  @Test
  def tabuSolverMapsOptimumBackToCallerKeys(): Unit =
    assertOptimum(new AutomatskiInitiumTabuSolver("127.0.0.1", server.port(), 50, 1, 60).solve(qubo))

  @Test
  def examplePrintsOptimum(): Unit = {
    // These properties point the example at the stub server before main runs.
    System.setProperty("solver.host", "127.0.0.1")
    System.setProperty("solver.port", server.port().toString)
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(BasicQuboClient.main(Array()))
    val solution = out.toString.linesIterator.find(_.startsWith("Solution: ")).get
    // Each expected variable-to-bit pair is checked as a substring, and the whole line is printed
    // on failure.
    for (bit <- Seq("0 -> 0", "1 -> 0", "2 -> 1", "3 -> 1")) assertTrue(solution.contains(bit), solution)
  }
}
