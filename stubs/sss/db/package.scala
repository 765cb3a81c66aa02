// Replacement for the maker's sss.db library, which is not fetched: where binds its params to the ?s.
package sss

package object db {
  def where(clause: String, params: Any*): Where = Where(clause, params)
}
