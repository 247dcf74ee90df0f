/*
 * Four constants whose ordinals follow declaration order, 0 to 3.
 */
package in.searchapp.Searchbypictures;

public enum MenuGridView{
	SELSLIDESHOW,
	SLIDESHOW,
	DOWNLOAD,
	SETTING
}
