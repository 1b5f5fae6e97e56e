/*
 * Builds, without the sbt DSL macro, a build entry that sets the unmanaged library directory to
 * the "lib" folder under the project's base directory.
 */
import java.io.File

import sbt.Keys
import sbt.fileToRichFile
import sbt.internal.DslEntry
import sbt.internal.util.LinePosition
import sbt.std.InitializeInstance

object BuildSettingsDefModule {
  // unmanagedBase := baseDirectory.value / "lib"
  def unmanagedBaseSetting: DslEntry = {
    DslEntry.fromSettingsDef(Keys.unmanagedBase.set(
      InitializeInstance.map(Keys.baseDirectory, (dir: File) => dir / "lib"),
      new LinePosition("D:\\Projects\\workspace\\client-sdk-and-samples\\scala\\native\\BasicQuboClient\\build.sbt", 1)))
  }
}
