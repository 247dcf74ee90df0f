/*
 * Gives CommonMessage a type in this package and adds no members.
 */
package in.searchapp.Searchbypictures;

import in.solrato.common.CommonMessage;

public class Message extends CommonMessage {
}
