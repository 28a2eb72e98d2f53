package com.synefen.livingworlds

/** Whether an artwork is a video or a still image. */
enum class MediaType { VIDEO, IMAGE }
