// Replacement for the maker's sss.ancillary library, which is not fetched: Logging hands on to slf4j.
package sss.ancillary

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)
}
