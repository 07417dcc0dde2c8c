package lanmerix.feature.module;

public final class R {
  private R() {}
}
