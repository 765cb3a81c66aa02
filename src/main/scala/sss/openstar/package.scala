/*
 * Node ids are plain strings throughout the node.
 */
package sss

package object openstar {
  type UniqueNodeIdentifier = String
}
