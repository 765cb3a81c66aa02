/*
 * Gives tests the shared global Scala execution context wherever cpuOnlyEc is required.
 */
package sss.openstar.nodebuilder

import scala.concurrent.ExecutionContext

trait CpuBoundExecutionContextFixture {
  lazy val cpuOnlyEc: ExecutionContext = ExecutionContext.global
}
