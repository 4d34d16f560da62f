/*
 * Turns provider payloads into Room rows through one toEntity extension per payload type; the
 * caller supplies what a payload lacks, such as the live category order, the movie's stream id or
 * the series id. Most mappings copy field by field. The movie and series detail mappings instead
 * pick, for each field, the first non-null value from an ordered list of sources, and the episode
 * mapping falls back from stream id to episode id. None reads or writes anything else, so each
 * result depends only on its arguments.
 */
package com.elvodex.tv.data.model

// Extension functions to convert API models to database entities

fun XtreamLiveCategory.toEntity(order: Int = 0) = LiveCategoryEntity(
    categoryId = categoryId,
    categoryName = categoryName,
    parentId = parentId,
    order = order
)

/**
 * Copies all twelve fields as they are and takes no extra argument; nulls in the payload reach the
 * row unchanged.
 */
fun XtreamLiveStream.toEntity() = LiveStreamEntity(
    streamId = streamId,
    num = num,
    name = name,
    streamType = streamType,
    streamIcon = streamIcon,
    epgChannelId = epgChannelId,
    added = added,
    categoryId = categoryId,
    customSid = customSid,
    tvArchive = tvArchive,
    directSource = directSource,
    tvArchiveDuration = tvArchiveDuration
)

/**
 * Has no order argument, unlike the live category mapper, so movie categories carry no position of
 * their own.
 */
fun XtreamVodCategory.toEntity() = VodCategoryEntity(
    categoryId = categoryId,
    categoryName = categoryName,
    parentId = parentId
)

/**
 * The row made here can later serve as fallbackStream for the movie detail mapping, which takes
 * its name, icon, category and extension from it when movie_data lacks them.
 */
fun XtreamVodStream.toEntity() = VodStreamEntity(
    streamId = streamId,
    num = num,
    name = name,
    streamType = streamType,
    streamIcon = streamIcon,
    rating = rating,
    rating5based = rating5based,
    added = added,
    categoryId = categoryId,
    containerExtension = containerExtension,
    customSid = customSid,
    directSource = directSource
)

/**
 * Detail info wins for genre, dates and ratings; movie data and then the list entry fill the gaps.
 * Movie data wins for name, poster, category and extension, and the year prefers its year over
 * info's release date. The cover tries coverBig, then movieImage, then the stream icons. An empty
 * backdrop list counts as missing, so movie data's list is tried next.
 */
fun XtreamVodInfoResponse.toEntity(streamId: String, fallbackStream: VodStreamEntity? = null) = VodInfoEntity(
    streamId = streamId,
    name = movieData?.name ?: fallbackStream?.name,
    plot = info?.plot,
    cast = info?.cast,
    director = info?.director,
    genre = info?.genre ?: movieData?.genre,
    releaseDate = info?.releaseDate ?: movieData?.releaseDate,
    rating = info?.rating ?: movieData?.rating,
    rating5based = info?.rating5based ?: movieData?.rating5based,
    durationSeconds = info?.durationSeconds,
    coverUrl = info?.coverBig ?: info?.movieImage ?: movieData?.streamIcon ?: fallbackStream?.streamIcon,
    backdropUrl = info?.backdropPath?.firstOrNull() ?: movieData?.backdropPath?.firstOrNull(),
    moviePoster = movieData?.streamIcon ?: fallbackStream?.streamIcon,
    movieCategoryId = movieData?.categoryId ?: fallbackStream?.categoryId,
    containerExtension = movieData?.containerExtension ?: fallbackStream?.containerExtension,
    directSource = movieData?.directSource,
    duration = info?.duration ?: movieData?.duration,
    yearAsText = movieData?.year ?: info?.releaseDate
)

/**
 * Same three fields as the movie category mapping, again with no order.
 */
fun XtreamSeriesCategory.toEntity() = SeriesCategoryEntity(
    categoryId = categoryId,
    categoryName = categoryName,
    parentId = parentId
)

/**
 * This row is what the series detail mapping receives. Its seriesId keys the detail row, and its
 * plot, cast, cover, ratings and other fields fill the details' nulls; for example, a null detail
 * plot with the list plot set stores the list plot.
 */
fun XtreamSeriesStream.toEntity() = SeriesStreamEntity(
    seriesId = seriesId,
    num = num,
    name = name,
    streamType = streamType,
    cover = cover,
    plot = plot,
    cast = cast,
    director = director,
    genre = genre,
    releaseDate = releaseDate,
    lastModified = lastModified,
    rating = rating,
    rating5based = rating5based,
    youtubeTrailer = youtubeTrailer,
    episodeRunTime = episodeRunTime,
    categoryId = categoryId
)

/**
 * Detail values win, and the list entry fills only their nulls. Name, lastModified and
 * backdropPath come from the details alone, and only the first backdrop is kept.
 */
fun XtreamSeriesInfoDetails.toEntity(series: SeriesStreamEntity) = SeriesInfoEntity(
    seriesId = series.seriesId,
    name = name,
    plot = plot ?: series.plot,
    cast = cast ?: series.cast,
    director = director ?: series.director,
    genre = genre ?: series.genre,
    releaseDate = releaseDate ?: series.releaseDate,
    lastModified = lastModified,
    rating = rating ?: series.rating,
    rating5based = rating5based ?: series.rating5based,
    youtubeTrailer = youtubeTrailer ?: series.youtubeTrailer,
    backdropUrl = backdropPath?.firstOrNull(),
    coverUrl = cover ?: series.cover
)

/**
 * An episode without its own streamId reuses its episode id.
 */
fun XtreamEpisode.toEntity(seriesId: String) = SeriesEpisodeEntity(
    episodeId = id,
    seriesId = seriesId,
    streamId = streamId ?: id,
    seasonNumber = season,
    episodeNum = episodeNum,
    title = title,
    containerExtension = containerExtension,
    plot = info.plot,
    airDate = info.airDate,
    duration = info.duration,
    rating = info.rating,
    rating5based = info.rating5based,
    directSource = directSource
)

/**
 * Copies both the text start and end and the numeric timestamps, with no conversion or check
 * between them; id comes from the payload, so rows keep the provider's id.
 */
fun XtreamEpgEntry.toEntity() = EpgEntryEntity(
    id = id,
    epgId = epgId,
    title = title,
    lang = lang,
    start = start,
    end = end,
    description = description,
    channelId = channelId,
    startTimestamp = startTimestamp,
    stopTimestamp = stopTimestamp
)
