package app.cover2;

import java.util.List;
import java.util.Objects;

/**
 * The play task of a screen as the schedule API returns it: its zones (time-ranged schedules of
 * sections), the cover widgets shown over them, the sections to cache ahead, and the scene play
 * config. Equality covers every field, so an unchanged task is not applied twice.
 */
public class PlaySection {
    public final long version;
    public final List<Zone> zones;
    public final List<CoverWidget> widgets;
    public final List<Section> sections;
    public final String scenePlayConfig;

    public PlaySection(long version, List zones, List widgets, List sections, String scenePlayConfig) {
        this.version = version;
        this.zones = zones;
        this.widgets = widgets;
        this.sections = sections;
        this.scenePlayConfig = scenePlayConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlaySection that = (PlaySection) o;
        return version == that.version
                && Objects.equals(zones, that.zones)
                && Objects.equals(widgets, that.widgets)
                && Objects.equals(sections, that.sections)
                && Objects.equals(scenePlayConfig, that.scenePlayConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, zones, widgets, sections, scenePlayConfig);
    }

    @Override
    public String toString() {
        return "PlaySection{version=" + version + ", zones=" + zones + ", widgets=" + widgets
                + ", sections=" + sections + ", scenePlayConfig='" + scenePlayConfig + "'}";
    }
}
