// Replacement for the maker's sss.ancillary library, which is not fetched: URL-safe Base64 strings.
package sss.ancillary

import java.util.Base64

object ByteArrayEncodedStrOps {
  implicit class Base64StrOps(val str: String) extends AnyVal {
    def fromBase64Str: Array[Byte] = Base64.getUrlDecoder.decode(str)
  }
}
