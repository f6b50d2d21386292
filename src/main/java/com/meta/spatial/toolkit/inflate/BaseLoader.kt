/*
 * Inflates a scene from an XML resource by recursive descent over its tags. parse hands a fresh
 * context to the current tag, lets a subclass read that tag's attributes, then walks its children.
 * For each child start tag, it finds a loader class by appending "Loader" to the tag name, creates
 * it by reflection and recurses into it. Every loader shares one DataModel and one parser, and the
 * parser's position is what each call consumes.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import android.util.Log
import com.meta.spatial.core.DataModel
import org.xmlpull.v1.XmlPullParser

/** The base loader of all loaders */
@Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
open class BaseLoader {
  /**
   * The main workhorse of the loader.
   *
   * <p> Parses the xml layed out under the current tag. The parsed attributes of this tag and
   * children tags are stored by inserting or modifying the underlying [DataModel]
   *
   * @param ctx The context that is inherited through the xml
   * @param dm The datamodel to operate on
   * @param parser The parser
   */
  fun parse(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // A new LoaderContext built from the inherited one is used for this tag's attributes and for
    // all of its children.
    val newCtx = LoaderContext(ctx)
    parseAttributes(newCtx, dm, parser)
    parseHierarchy(newCtx, dm, parser)
  }

  /**
   * Allow subclasses to override parseAttributes.
   *
   * @param ctx The context that is inherited through the xml
   * @param dm The datamodel to operate on
   * @param parser The parser
   */
  protected open fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {}

  /**
   * A dot means the tag already names a package, so "a.b.Foo" resolves to a.b.FooLoader.
   */
  private fun isFullyQualitified(name: String): Boolean = name.indexOf('.') != -1

  private fun parseHierarchy(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var event = parser.next()
    // A child loader reads up to and including its own end tag, so the END_TAG seen here closes
    // the current element. Text and other events are skipped.
    while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
      val tagName = parser.getName()
      if (event == XmlPullParser.START_TAG) {
        try {
          val clazz: Class<*> =
              if (isFullyQualitified(tagName)) {
                Class.forName(tagName + "Loader")
              } else {
                // An unqualified tag such as "Box" resolves to
                // com.meta.spatial.toolkit.inflate.BoxLoader.
                Class.forName("com.meta.spatial.toolkit.inflate." + tagName + "Loader")
              }
          // The loader needs a public no-argument constructor, and the cast below needs it to
          // extend BaseLoader.
          val o = clazz.getDeclaredConstructor().newInstance()
          val loader = o as BaseLoader
          loader.parse(ctx, dm, parser)
        } catch (e: ClassNotFoundException) {
          Log.e(
              TAG,
              "Could not load `" +
                  tagName +
                  "`. " +
                  "Please make sure there is a `" +
                  tagName +
                  "Loader.kt` class.",
              e)
          // The error is rethrown after logging, so the whole inflation aborts.
          throw e
        }
      }
      event = parser.next()
    }
  }

  companion object {
    private const val TAG = "BaseLoader"
  }
}
